package com.bravirio.entity;

/**
 * Where a product, sale, stock-in, stock adjustment or credit note stands with URA EFRIS. FAILED
 * leaves its reason in efrisSyncMessage; NOT_APPLICABLE means the record is not sent at all.
 */
public enum EfrisSyncStatus {
    NOT_SYNCED,     // not yet sent
    PENDING,        // queued for sync
    SYNCED,         // successfully registered
    FAILED,         // attempted and failed — see efrisSyncMessage
    NOT_APPLICABLE  // EFRIS not in use
}
