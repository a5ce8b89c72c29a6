/*
 * Carries the outcome of one EFRIS call back to the code that made it. A private constructor takes
 * all eight values, and the three static factories decide which of them are filled: a body only, a
 * body plus the five fiscal fields, or a message only. Because the one-argument success also
 * leaves every fiscal field null, a null invoiceNo does not by itself mean the call failed, so
 * callers must branch on isSuccess first.
 */
package com.bravirio.dto.efris;

/**
 * Result of an EFRIS submission attempt. Immutable; build through the static factories. On success
 * message is null; on failure the body and all fiscal fields are null.
 */
public class EfrisCallResult {
    private final boolean success;
    private final String responseBody; // raw response body
    private final String message;

    // Fiscal data extracted from the EFRIS response on success.
    private final String invoiceNo;
    private final String antifakeCode;
    private final String qrCode;
    private final String referenceNo;
    private final String invoiceId;

    private EfrisCallResult(boolean success, String responseBody, String message,
                            String invoiceNo, String antifakeCode, String qrCode,
                            String referenceNo, String invoiceId) {
        this.success = success;
        this.responseBody = responseBody;
        this.message = message;
        this.invoiceNo = invoiceNo;
        this.antifakeCode = antifakeCode;
        this.qrCode = qrCode;
        this.referenceNo = referenceNo;
        this.invoiceId = invoiceId;
    }

    /**
     * For a successful call whose response yielded no fiscal data: every fiscal getter then
     * returns null, exactly as on failure.
     */
    public static EfrisCallResult success(String responseBody) {
        return new EfrisCallResult(true, responseBody, null, null, null, null, null, null);
    }

    /**
     * All six parameters are Strings, so swapping two arguments, for example qrCode and
     * referenceNo, compiles without error and stores the values under the wrong getters.
     */
    public static EfrisCallResult success(String responseBody, String invoiceNo, String antifakeCode,
                                          String qrCode, String referenceNo, String invoiceId) {
        return new EfrisCallResult(true, responseBody, null, invoiceNo, antifakeCode, qrCode, referenceNo, invoiceId);
    }

    /**
     * The message explains the failure, and getResponseBody returns null. Any raw body from the
     * failed call is not kept.
     */
    public static EfrisCallResult failure(String message) {
        return new EfrisCallResult(false, null, message, null, null, null, null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getMessage() {
        return message;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getAntifakeCode() {
        return antifakeCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public String getInvoiceId() {
        return invoiceId;
    }
}
