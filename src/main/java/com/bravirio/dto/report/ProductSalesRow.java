package com.bravirio.dto.report;

import com.bravirio.entity.Product;

import java.math.BigDecimal;

/** One row per product in the products sold report */
public class ProductSalesRow {
    public Product   product;
    /**
     * Amounts start at zero so per-line values can be summed directly.
     */
    public BigDecimal quantity = BigDecimal.ZERO;
    public BigDecimal revenue  = BigDecimal.ZERO;
    public BigDecimal tax      = BigDecimal.ZERO;
    public BigDecimal discount = BigDecimal.ZERO;
    public long       saleCount;
}
