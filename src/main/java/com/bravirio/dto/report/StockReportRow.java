package com.bravirio.dto.report;

import com.bravirio.entity.Product;

import java.math.BigDecimal;

/** One row per product in the stock report */
public class StockReportRow {
    public Product    product;
    /**
     * No defaults, so stock and stockValue stay null until set.
     */
    public BigDecimal stock;
    public BigDecimal stockValue;
    public boolean    lowStock;
}
