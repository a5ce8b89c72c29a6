package com.bravirio.entity;

/**
 * VAT classification for a product:
 * STANDARD = taxable @ 18%, ZERO = zero-rated, EXEMPT = VAT exempt.
 * Persisted by name in products.tax_rate, so constants must not be renamed.
 */
public enum TaxRate {
    STANDARD, ZERO, EXEMPT;

    /** Display label, e.g. "18%". */
    public String percentLabel() {
        switch (this) {
            case STANDARD: return "18%";
            case ZERO:     return "0%";
            case EXEMPT:   return "Exempt";
            // Unreachable for the three current constants; an added constant without a case gets
            // an empty label.
            default:       return "";
        }
    }
}
