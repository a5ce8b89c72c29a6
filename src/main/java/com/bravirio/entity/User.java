package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A login account; the PIN is stored only as its encoded hash. */
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "full_name", nullable = false, length = 150)
    private String fullName;

    /**
     * Unique. Login trims and lower-cases the typed name before an exact lookup, so a name stored
     * in any other form can never sign in.
     */
    @Column(nullable = false, unique = true, length = 50)
    private String username;

    /** Encoded PIN used as the login password. */
    @Column(name = "pin_hash", nullable = false, length = 100)
    private String pinHash;

    /** Loaded with the user so the role is available from the session principal. */
    @ManyToOne
    @JoinColumn(name = "role_id")
    private Role role;

    /**
     * Clearing this makes AppUserPrincipal.isEnabled() false, so sign-in is refused without
     * deleting the account.
     */
    @Column(nullable = false)
    private boolean active = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPinHash() { return pinHash; }
    public void setPinHash(String pinHash) { this.pinHash = pinHash; }
    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
