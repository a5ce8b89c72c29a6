package com.bravirio.entity;

/** How a sale was paid. CREDIT means the sale was not paid at the till and is collected later. */
public enum PaymentMethod {
    CASH,
    MOBILE_MONEY,
    CREDIT
}
