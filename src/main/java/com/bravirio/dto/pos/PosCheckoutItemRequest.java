/*
 * One cart line at checkout, with the product given by id and modifiers kept as raw JSON text.
 */
package com.bravirio.dto.pos;

import java.math.BigDecimal;

public class PosCheckoutItemRequest {
    public Long productId;
    public BigDecimal quantity;
    public BigDecimal unitPrice;
    public String modifiersJson; // selected modifiers as JSON
}
