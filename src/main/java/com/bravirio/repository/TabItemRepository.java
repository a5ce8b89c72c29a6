/*
 * Gives Spring Data JPA CRUD access to TabItem rows by Long id.
 */
package com.bravirio.repository;

import com.bravirio.entity.TabItem;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TabItemRepository extends JpaRepository<TabItem, Long> {
}
