package com.bravirio.dto.efris;

/**
 * EFRIS credit-note information block (maps to {@code creditNoteInfo}).
 * Public nullable fields; nothing here links oriInvoiceNo to the request's oriInvoiceId.
 */
public class EfrisCreditNoteInfoDto {

    public String oriInvoiceNo;
    public String reasonCode;
    public String reason;
    public String invoiceApplyCategoryCode;
    public String remarks;
    public String sellersReferenceNo;
}
