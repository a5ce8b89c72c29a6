package com.bravirio.dto.mobile;

/**
 * Acknowledgement sent by the mobile for one processed record.
 * All fields are free strings, and nothing here restricts the type or status values.
 */
public class SyncAckRequest {
    public String type;
    public Long   id;
    public String status;
    public String syncedRef;
    public String errorMessage;
}
