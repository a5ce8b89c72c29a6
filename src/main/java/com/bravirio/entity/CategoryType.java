package com.bravirio.entity;

/**
 * Decides whether a product is treated as goods or as a service.
 */
public enum CategoryType {
    GOODS,     // tangible products
    SERVICE    // services
}
