/*
 * Gives Spring Data JPA CRUD access to Modifier rows by Long id.
 */
package com.bravirio.repository;

import com.bravirio.entity.Modifier;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModifierRepository extends JpaRepository<Modifier, Long> {
}
