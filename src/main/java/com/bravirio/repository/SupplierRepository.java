/*
 * Supplier lookups on top of the standard JPA repository methods, adding only a name-sorted full
 * list.
 */
package com.bravirio.repository;

import com.bravirio.entity.Supplier;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Suppliers keyed by Long id.
 */
public interface SupplierRepository extends JpaRepository<Supplier, Long> {
    List<Supplier> findAllByOrderByNameAsc();
}
