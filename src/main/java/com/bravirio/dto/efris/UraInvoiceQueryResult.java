/*
 * Immutable outcome of a URA invoice query, built only through the success and failure factories
 * because the constructor is private. A success holds the rows and paging numbers as given, with a
 * null message. A failure holds just the message. The records list is stored by reference, not
 * copied.
 */
package com.bravirio.dto.efris;

import java.util.Collections;
import java.util.List;

/**
 * Result of a URA invoice query.
 * Contains the parsed rows plus pagination metadata.
 */
public class UraInvoiceQueryResult {

    private final boolean        success;
    private final String         message;
    private final List<UraInvoiceRow> records;
    private final int            pageNo;
    private final int            pageCount;
    private final int            totalSize;

    private UraInvoiceQueryResult(boolean success, String message,
                                   List<UraInvoiceRow> records,
                                   int pageNo, int pageCount, int totalSize) {
        this.success   = success;
        this.message   = message;
        this.records   = records;
        this.pageNo    = pageNo;
        this.pageCount = pageCount;
        this.totalSize = totalSize;
    }

    public static UraInvoiceQueryResult success(List<UraInvoiceRow> records,
                                                 int pageNo, int pageCount, int totalSize) {
        return new UraInvoiceQueryResult(true, null, records, pageNo, pageCount, totalSize);
    }

    /**
     * Sets records to an empty immutable list and all paging numbers to zero, so callers can loop
     * over getRecords without a null check even when the query failed.
     */
    public static UraInvoiceQueryResult failure(String message) {
        return new UraInvoiceQueryResult(false, message,
                Collections.emptyList(), 0, 0, 0);
    }

    public boolean isSuccess()          { return success; }
    public String  getMessage()         { return message; }
    public List<UraInvoiceRow> getRecords() { return records; }
    public int     getPageNo()          { return pageNo; }
    public int     getPageCount()       { return pageCount; }
    public int     getTotalSize()       { return totalSize; }
}
