package com.bravirio.dto.report;

import com.bravirio.entity.User;

import java.math.BigDecimal;

/** Aggregated sales totals for one user/cashier in the sales-by-user report. */
public class UserSalesRow {
    public User user;
    public long saleCount;
    /**
     * Totals start at zero so they can be summed without null checks.
     */
    public BigDecimal totalSales = BigDecimal.ZERO;
    public BigDecimal totalTax = BigDecimal.ZERO;
}
