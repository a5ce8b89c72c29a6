/*
 * Running sales totals for one report period, fed one sale at a time.
 */
package com.bravirio.dto.report;

import com.bravirio.entity.Sale;

import java.math.BigDecimal;

/** One row per time period in the sales report */
public class SalePeriodRow {
    public String     period;
    public long       count;
    public BigDecimal gross = BigDecimal.ZERO;
    public BigDecimal tax   = BigDecimal.ZERO;
    public BigDecimal net   = BigDecimal.ZERO;

    public void accumulate(Sale s) {
        count++;
        // Both totals must be non-null, since BigDecimal.add rejects null.
        gross = gross.add(s.getGrandTotal());
        tax   = tax.add(s.getTaxTotal());
        // Recomputed from the running sums, so net always equals gross minus tax. For example,
        // sales of 118/18 and 59/9 give 177, 27 and 150.
        net   = gross.subtract(tax);
    }
}
