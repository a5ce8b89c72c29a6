/*
 * Stores Category rows and finds one by name regardless of letter case.
 */
package com.bravirio.repository;

import com.bravirio.entity.Category;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, Long> {
    /**
     * Returns an empty Optional when no name matches.
     */
    Optional<Category> findByNameIgnoreCase(String name);
}
