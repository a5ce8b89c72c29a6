/*
 * Maps one role-to-menu switch to the role_permissions table. The role is stored as the RoleName
 * constant's name rather than as a link to a Role row. Each row is reached by the pair of role
 * name and menu key.
 */
package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** Whether a role may open one menu entry, keyed by role name and menu key. */
@Entity
@Table(name = "role_permissions")
public class RolePermission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the enum itself, not a foreign key to roles, so renaming the constant breaks matching
     * of old rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "role_name", nullable = false, length = 20)
    private RoleName roleName;

    @Column(name = "menu_key", nullable = false, length = 50)
    private String menuKey;

    /**
     * A primitive boolean, so the no-argument constructor leaves it false, meaning the entry is
     * denied.
     */
    @Column(nullable = false)
    private boolean enabled;

    public RolePermission() {
    }

    /**
     * Sets all three values a row needs; the id stays null until the insert.
     */
    public RolePermission(RoleName roleName, String menuKey, boolean enabled) {
        this.roleName = roleName;
        this.menuKey = menuKey;
        this.enabled = enabled;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public RoleName getRoleName() { return roleName; }
    public void setRoleName(RoleName roleName) { this.roleName = roleName; }
    public String getMenuKey() { return menuKey; }
    public void setMenuKey(String menuKey) { this.menuKey = menuKey; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
