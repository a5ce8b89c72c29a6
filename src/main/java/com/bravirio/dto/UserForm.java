package com.bravirio.dto;

import com.bravirio.entity.RoleName;

/**
 * Form backing object for creating and editing a user. The PIN fields are only filled in by the
 * user; an existing PIN is never shown.
 */
public class UserForm {

    /**
     * id stays null until set, as on a fresh form.
     */
    private Long id;
    private String fullName;
    private String username;
    /**
     * Both PIN fields start null. Nothing here compares pin with confirmPin.
     */
    private String pin;
    private String confirmPin;
    private RoleName roleName;
    /**
     * A new form starts with the user active.
     */
    private boolean active = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }
    public String getConfirmPin() { return confirmPin; }
    public void setConfirmPin(String confirmPin) { this.confirmPin = confirmPin; }
    public RoleName getRoleName() { return roleName; }
    public void setRoleName(RoleName roleName) { this.roleName = roleName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
