package com.bravirio.entity;

/** System roles. */
public enum RoleName {
    /**
     * Stored role names; renaming a constant breaks role data already saved by name.
     */
    ADMIN,
    MANAGER,
    CASHIER,
    KITCHEN
}
