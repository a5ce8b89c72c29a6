/*
 * Checkout payload holding the customer id, payment method, amount tendered and the cart lines to
 * sell.
 */
package com.bravirio.dto.pos;

import java.math.BigDecimal;
import java.util.List;

public class PosCheckoutRequest {
    public Long customerId;
    public String paymentMethod;     // CASH, MOBILE_MONEY, CREDIT
    public BigDecimal amountPaid;
    public List<PosCheckoutItemRequest> items;
}
