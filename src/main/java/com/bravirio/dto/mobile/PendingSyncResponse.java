package com.bravirio.dto.mobile;

import java.util.List;

/** Composite response of pending sales and stock-ins. */
public class PendingSyncResponse {
    /**
     * Either list stays null unless set, so check before iterating.
     */
    public List<MobileSaleSyncDto>    sales;
    public List<MobileStockInSyncDto> stockIns;
}
