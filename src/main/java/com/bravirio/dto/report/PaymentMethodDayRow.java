/*
 * Tallies one day's sales into cash, mobile-money and credit buckets, each with one count and one
 * total, through one accumulate call per sale. The two total methods sum the three buckets on
 * demand.
 */
package com.bravirio.dto.report;

import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Sale;

import java.math.BigDecimal;

/** Transaction counts and gross totals by payment method for one calendar day. */
public class PaymentMethodDayRow {
    public String     date;

    public long       cashCount;
    public BigDecimal cashTotal      = BigDecimal.ZERO;

    public long       mobileCount;
    public BigDecimal mobileTotal    = BigDecimal.ZERO;

    public long       creditCount;
    public BigDecimal creditTotal    = BigDecimal.ZERO;

    public long totalCount() {
        return cashCount + mobileCount + creditCount;
    }

    public BigDecimal totalGross() {
        return cashTotal.add(mobileTotal).add(creditTotal);
    }

    /**
     * A null grand total adds zero but still counts the sale. A null payment method, or one
     * outside the three buckets, changes nothing. For example, a cash sale of 100 and a mobile
     * sale of 50 give totalCount 2 and totalGross 150.
     */
    public void accumulate(Sale s) {
        PaymentMethod pm = s.getPaymentMethod();
        BigDecimal amount = s.getGrandTotal() != null ? s.getGrandTotal() : BigDecimal.ZERO;
        if (pm == PaymentMethod.CASH) {
            cashCount++;
            cashTotal = cashTotal.add(amount);
        } else if (pm == PaymentMethod.MOBILE_MONEY) {
            mobileCount++;
            mobileTotal = mobileTotal.add(amount);
        } else if (pm == PaymentMethod.CREDIT) {
            creditCount++;
            creditTotal = creditTotal.add(amount);
        }
    }
}
