/*
 * Stores ModifierGroup rows and lists them by display order, with ties broken alphabetically by
 * name.
 */
package com.bravirio.repository;

import com.bravirio.entity.ModifierGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModifierGroupRepository extends JpaRepository<ModifierGroup, Long> {
    List<ModifierGroup> findAllByOrderByDisplayOrderAscNameAsc();
}
