/*
 * Full contents of one held cart, enough to restore it on the POS screen.
 */
package com.bravirio.dto.pos;

import java.util.List;

public class PosHeldDetailDto {
    public Long id;
    public Long customerId;
    public String note;
    public List<Item> items;

    /**
     * One line of a held cart, with quantity and unit price carried as strings rather than
     * BigDecimal. The constructor stores them without parsing or checks.
     */
    public static class Item {
        public Long productId;
        public String quantity;
        public String unitPrice;

        public Item(Long productId, String quantity, String unitPrice) {
            this.productId = productId;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }
    }
}
