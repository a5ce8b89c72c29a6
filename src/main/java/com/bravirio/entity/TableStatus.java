package com.bravirio.entity;

/**
 * Occupancy state of a dining table; a table is in exactly one state at a time.
 */
public enum TableStatus {
    AVAILABLE,   // free
    OCCUPIED,    // in use
    RESERVED     // set aside
}
