/*
 * One sold line of a mobile sale, keyed by product code.
 */
package com.bravirio.dto.mobile;

import java.math.BigDecimal;

public class MobileSaleItemDto {
    public String     code;
    public BigDecimal quantity;
    public BigDecimal unitPrice;
}
