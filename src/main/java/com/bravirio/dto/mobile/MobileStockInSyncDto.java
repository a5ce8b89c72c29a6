/*
 * A mobile stock-in record: supplier, notes and its received lines.
 */
package com.bravirio.dto.mobile;

import java.util.List;

public class MobileStockInSyncDto {
    public Long   id;
    public String supplierName;
    public String notes;
    public List<MobileStockInItemDto> items;
}
