package com.bravirio.dto;

/**
 * Announcement banner as served by the vendor portal.
 */
public class AnnouncementDto {

    /** Whether a banner should be shown. */
    private boolean active;

    /** Banner text, plain. */
    private String message;

    /**
     * The accessor names fix the property names "active" and "message" used when binding.
     */
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
