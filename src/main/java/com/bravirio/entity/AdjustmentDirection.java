package com.bravirio.entity;

/**
 * Sign of a stock adjustment, kept apart from the quantity so quantities stay positive.
 */
public enum AdjustmentDirection {
    INCREASE,   // Add stock
    DECREASE    // Remove stock
}
