/*
 * Stores Role rows and finds a role by its RoleName, returning empty when it is absent.
 */
package com.bravirio.repository;

import com.bravirio.entity.Role;
import com.bravirio.entity.RoleName;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, Long> {
    Optional<Role> findByName(RoleName name);
}
