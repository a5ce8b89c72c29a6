package com.bravirio.entity;

/** Lifecycle of a product's registration with URA EFRIS. */
public enum EfrisSyncStatus {
    /**
     * FAILED leaves its reason in efrisSyncMessage; NOT_APPLICABLE means the product is not sent
     * at all.
     */
    NOT_SYNCED,     // not yet sent
    PENDING,        // queued for sync
    SYNCED,         // successfully registered
    FAILED,         // attempted and failed — see efrisSyncMessage
    NOT_APPLICABLE  // EFRIS not in use
}
