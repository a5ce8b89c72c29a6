/*
 * One received line of a mobile stock-in, keyed by code.
 */
package com.bravirio.dto.mobile;

import java.math.BigDecimal;

public class MobileStockInItemDto {
    public String     code;
    public BigDecimal quantity;
    public BigDecimal unitCost;
}
