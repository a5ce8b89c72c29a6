package com.bravirio.dto.efris;

/**
 * Request body for an EFRIS registered-goods query.
 * Only queryType has a default; the paging fields stay null until set.
 */
public class EfrisGoodsQueryRequest {

    public String pageNo;

    public String pageSize;

    /** Query type; defaults to {@code 1}. */
    public String queryType = "1";
}
