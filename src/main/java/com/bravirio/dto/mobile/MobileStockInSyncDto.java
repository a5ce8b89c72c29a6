package com.bravirio.dto.mobile;

import java.util.List;

public class MobileStockInSyncDto {
    /**
     * One stock-in record whose item lines reference products by code.
     */
    public Long   id;
    public String supplierName;
    public String notes;
    public List<MobileStockInItemDto> items;
}
