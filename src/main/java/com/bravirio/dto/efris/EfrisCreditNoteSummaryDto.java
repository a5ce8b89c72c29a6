package com.bravirio.dto.efris;

/** Summary totals for an EFRIS credit-note request (maps to {@code summary}). */
public class EfrisCreditNoteSummaryDto {

    /**
     * Doubles with no validation; nothing here checks that gross equals net plus tax or that
     * itemCount matches the goods list.
     */
    public double netAmount;
    public double taxAmount;
    public double grossAmount;
    public int itemCount;
}
