/*
 * Checkout result returned to the POS screen, with the grand total, amount paid, change due and
 * the EFRIS sync outcome.
 */
package com.bravirio.dto.pos;

import java.math.BigDecimal;

public class PosCheckoutResponse {
    public Long saleId;
    public String invoiceNumber;
    public BigDecimal grandTotal;
    public BigDecimal amountPaid;
    public BigDecimal changeDue;
    public String efrisSyncStatus;
    public String efrisSyncMessage;
}
