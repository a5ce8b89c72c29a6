/*
 * One entry in the held-carts list: when the cart was held, for whom, by which cashier, how many
 * items and the cart total. The constructor copies each argument as given, and heldAt is already
 * text, so any date formatting happens before construction.
 */
package com.bravirio.dto.pos;

import java.math.BigDecimal;

public class PosHeldSummaryDto {
    public Long id;
    public String heldAt;
    public String customerName;
    public String note;
    public String cashierName;
    public int itemCount;
    public BigDecimal total;

    public PosHeldSummaryDto(Long id, String heldAt, String customerName,
            String note, String cashierName, int itemCount, BigDecimal total) {
        this.id = id;
        this.heldAt = heldAt;
        this.customerName = customerName;
        this.note = note;
        this.cashierName = cashierName;
        this.itemCount = itemCount;
        this.total = total;
    }
}
