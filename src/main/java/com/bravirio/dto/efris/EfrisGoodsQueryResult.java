/*
 * Carries the outcome of one EFRIS registered-goods query, with paging counts, back to the caller.
 * A private constructor is reached only through the two factories. success stores the records and
 * the page numbers exactly as passed, and failure sets an empty list and zero for every count.
 * Callers should read isSuccess before trusting the counts, since zeros appear both on failure and
 * on a successful but empty page.
 */
package com.bravirio.dto.efris;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of an EFRIS registered-goods query. On success, {@link #records}
 * carries the goods definitions found; on failure it is empty.
 */
public class EfrisGoodsQueryResult {

    private final boolean success;
    private final String message;
    private final List<EfrisGoodsRecordDto> records;
    private final int pageNo;
    private final int pageCount;
    private final int totalSize;

    private EfrisGoodsQueryResult(boolean success, String message, List<EfrisGoodsRecordDto> records,
                                  int pageNo, int pageCount, int totalSize) {
        this.success = success;
        this.message = message;
        this.records = records;
        this.pageNo = pageNo;
        this.pageCount = pageCount;
        this.totalSize = totalSize;
    }

    /**
     * The list is stored as given, not copied, so a null passed here is returned by getRecords,
     * and later changes to the caller's list show up here.
     */
    public static EfrisGoodsQueryResult success(List<EfrisGoodsRecordDto> records,
                                                int pageNo, int pageCount, int totalSize) {
        return new EfrisGoodsQueryResult(true, null, records, pageNo, pageCount, totalSize);
    }

    public static EfrisGoodsQueryResult failure(String message) {
        // Collections.emptyList is immutable, so adding to getRecords() on a failed result throws
        // UnsupportedOperationException.
        return new EfrisGoodsQueryResult(false, message, Collections.emptyList(), 0, 0, 0);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<EfrisGoodsRecordDto> getRecords() {
        return records;
    }

    /**
     * Zero on failure. On success it is whatever the caller passed, with no check against
     * pageCount.
     */
    public int getPageNo() {
        return pageNo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
