package com.bravirio.dto.efris;

/**
 * One invoice/receipt row returned by a URA invoice query.
 */
public class UraInvoiceRow {

    /** URA-assigned invoice number */
    public String invoiceNo;

    /** Original invoice number (for credit/debit notes) */
    public String oriInvoiceNo;

    /** URA device number */
    public String deviceNo;

    /** "1"=Invoice/Receipt, "2"=Credit Note, "3"=Debit Note, "4"=Credit Memo */
    public String invoiceType;

    /** Invoice kind code */
    public String invoiceKind;

    /** Invoice date/time as returned by URA */
    public String invoiceDate;

    /** Buyer TIN */
    public String buyerTin;

    /** Buyer name */
    public String buyerLegalName;

    /** Seller TIN */
    public String sellerTin;

    /** Seller name */
    public String sellerLegalName;

    /** Gross amount */
    public String grossAmount;

    /** Net amount */
    public String netAmount;

    /** Total tax amount */
    public String taxAmount;

    /** Currency code */
    public String currency;

    /** "1"=Invalid/Voided */
    public String isInvalid;

    /** Refund flag */
    public String isRefund;

    /** Reference number */
    public String referenceNo;

    /** Branch name */
    public String branchName;

    /** Antifake / verification code */
    public String antifakeCode;

    /**
     * Human-readable invoice type label.
     */
    public String invoiceTypeLabel() {
        // Codes outside 1 to 4 are returned unchanged, so "5" gives "5". Null gives "", so the
        // result is never null.
        if ("1".equals(invoiceType)) return "Invoice/Receipt";
        if ("2".equals(invoiceType)) return "Credit Note";
        if ("3".equals(invoiceType)) return "Debit Note";
        if ("4".equals(invoiceType)) return "Credit Memo";
        return invoiceType != null ? invoiceType : "";
    }

    /** True when this invoice has been voided on URA */
    public boolean isVoided() {
        // Only the exact string "1" counts as voided. Null, "0" or any other value gives false.
        return "1".equals(isInvalid);
    }
}
