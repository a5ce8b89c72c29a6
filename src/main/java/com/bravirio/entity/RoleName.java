package com.bravirio.entity;

/** System roles, stored by name; renaming a constant breaks role data already saved. */
public enum RoleName {
    ADMIN,
    MANAGER,
    CASHIER,
    KITCHEN
}
