package com.bravirio.dto.mobile;

import java.util.List;

/**
 * Composite response of pending sales and stock-ins. Either list stays null unless set, so check
 * before iterating.
 */
public class PendingSyncResponse {
    public List<MobileSaleSyncDto>    sales;
    public List<MobileStockInSyncDto> stockIns;
}
