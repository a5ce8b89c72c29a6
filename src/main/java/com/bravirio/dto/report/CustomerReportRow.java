package com.bravirio.dto.report;

import com.bravirio.entity.Customer;

import java.math.BigDecimal;

/** One row per customer in the customer report */
public class CustomerReportRow {
    public Customer  customer;
    public long      saleCount;
    /**
     * Starts at zero so sale totals can be added without a null check.
     */
    public BigDecimal totalSales = BigDecimal.ZERO;
}
