package com.bravirio.dto;

import java.time.LocalDate;

/**
 * Response DTO for license validation checks.
 */
public class LicenseValidationResponse {

    /** Whether the license is valid. */
    private boolean valid;

    /** License status string. */
    private String status;

    /** Name of the client this license was issued to. */
    private String clientName;

    /** Date on which the license expires. */
    private LocalDate expiryDate;

    /** Number of days remaining until expiry. */
    private long daysRemaining;

    /** Human-readable message. */
    private String message;

    // ── Getters & Setters ─────────────────────────────────────────────────────

    public boolean isValid() {
        // Plain mutable bean with no validation: any field may be unset, and daysRemaining
        // defaults to 0 when never set.
        return valid;
    }

    public String getStatus() {
        return status;
    }

    public String getClientName() {
        return clientName;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    public long getDaysRemaining() {
        return daysRemaining;
    }

    public String getMessage() {
        return message;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setExpiryDate(LocalDate expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setDaysRemaining(long daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
