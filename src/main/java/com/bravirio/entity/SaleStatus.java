package com.bravirio.entity;

/**
 * Voiding keeps the sale record and marks it reversed instead of deleting it.
 */
public enum SaleStatus {
    COMPLETED,   // completed sale
    VOIDED       // reversed sale
}
