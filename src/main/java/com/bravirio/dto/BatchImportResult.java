package com.bravirio.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one import run (CSV upload, EFRIS goods pull, mobile invoices): counts of created,
 * updated and skipped rows, and an error per rejected row.
 */
public class BatchImportResult {

    /** Which import produced this result, e.g. "products" or "efris-goods". */
    private final String kind;
    private int created;
    private int updated;
    private int skipped;
    /**
     * getErrors hands back this live list, not a copy. All counts start at zero.
     */
    private final List<String> errors = new ArrayList<>();

    public BatchImportResult(String kind) {
        this.kind = kind;
    }

    /** Records a rejected row; row numbers count the header as row 1. */
    public void addError(int row, String msg) {
        // addError(3, "missing name") gives "Row 3: missing name". The first data row is row 2.
        errors.add("Row " + row + ": " + msg);
    }

    public void incrementCreated() { created++; }
    public void incrementUpdated() { updated++; }
    public void incrementSkipped() { skipped++; }

    public String getKind() { return kind; }
    public int getCreated() { return created; }
    public int getUpdated() { return updated; }
    public int getSkipped() { return skipped; }
    public List<String> getErrors() { return errors; }
}
