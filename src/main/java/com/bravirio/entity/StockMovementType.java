package com.bravirio.entity;

/**
 * Only ADJUSTMENT may go either way; the others have a fixed direction, or, for TRANSFER, move
 * stock between stores.
 */
public enum StockMovementType {
    STOCK_IN,     // additive: purchase, opening stock
    STOCK_OUT,    // subtractive: sale
    ADJUSTMENT,   // can be + or - (corrections, damage, loss)
    TRANSFER,     // between stores
    RETURN_IN,    // goods returned in
    RETURN_OUT    // goods returned out
}
