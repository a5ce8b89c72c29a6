package com.bravirio.entity;

/**
 * What created a cash account line. TRANSFER_IN and TRANSFER_OUT describe the two sides of one
 * move between accounts.
 */
public enum CashEntryType {
    SALE_INCOME,        // money received from a sale
    EXPENSE,            // expense recorded
    STOCK_PAYMENT,      // paid to a supplier for stock
    CREDIT_COLLECTION,  // collected from a credit customer
    TRANSFER_IN,        // moved in from another account
    TRANSFER_OUT,       // moved out to another account
    MANUAL              // manual adjustment
}
