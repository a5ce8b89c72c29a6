/*
 * Reads RolePermission rows for a role, either all of that role's entries or the single entry for
 * a role and menu key.
 */
package com.bravirio.repository;

import com.bravirio.entity.RoleName;
import com.bravirio.entity.RolePermission;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RolePermissionRepository extends JpaRepository<RolePermission, Long> {

    List<RolePermission> findByRoleName(RoleName roleName);

    /**
     * Returns an empty Optional when that role has no entry for the key.
     */
    Optional<RolePermission> findByRoleNameAndMenuKey(RoleName roleName, String menuKey);
}
