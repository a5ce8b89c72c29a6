package com.bravirio.entity;

/**
 * Approval state of a credit note; only PENDING_APPROVAL moves on to one of the other two.
 */
public enum CreditNoteStatus {
    PENDING_APPROVAL,   // created, waiting for approval
    APPROVED,           // approved
    REJECTED            // rejected
}
