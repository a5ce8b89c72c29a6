/*
 * Stores HeldSale rows and lists them with the most recently held first.
 */
package com.bravirio.repository;

import com.bravirio.entity.HeldSale;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HeldSaleRepository extends JpaRepository<HeldSale, Long> {
    List<HeldSale> findAllByOrderByHeldAtDesc();
}
