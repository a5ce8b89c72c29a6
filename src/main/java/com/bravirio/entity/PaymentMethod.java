package com.bravirio.entity;

/** How a sale was paid. */
public enum PaymentMethod {
    /**
     * CREDIT means the sale was not paid at the till and is collected later.
     */
    CASH,
    MOBILE_MONEY,
    CREDIT
}
