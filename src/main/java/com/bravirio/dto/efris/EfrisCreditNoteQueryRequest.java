package com.bravirio.dto.efris;

/**
 * Request body for an EFRIS credit-note query. Paging values are Strings, not ints, and are left
 * null unless set.
 */
public class EfrisCreditNoteQueryRequest {

    public String pageNo;

    public String pageSize;

    public String queryType;

    /** Original invoice number. */
    public String oriInvoiceNo;

    /** Reference number of the credit note. */
    public String referenceNo;

    /** Invoice number. */
    public String invoiceNo;
}
