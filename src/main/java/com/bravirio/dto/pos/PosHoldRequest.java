package com.bravirio.dto.pos;

import java.util.List;

/** Request to hold the current cart without completing payment. */
public class PosHoldRequest {
    public Long customerId;
    public String note;
    /**
     * Reuses the checkout line type, modifiersJson included.
     */
    public List<PosCheckoutItemRequest> items;
}
