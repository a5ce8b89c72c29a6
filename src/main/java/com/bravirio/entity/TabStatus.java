package com.bravirio.entity;

/**
 * A tab ends either SETTLED with payment or VOIDED with no sale.
 */
public enum TabStatus {
    OPEN,      // still being added to
    SERVED,    // served, awaiting payment
    SETTLED,   // paid and closed
    VOIDED     // cancelled without a sale
}
