/*
 * Totals the cost of goods sold from SaleItem rows over a window of sale dates.
 */
package com.bravirio.repository;

import com.bravirio.entity.SaleItem;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The cost comes from each product's costPrice as it stands when the query runs, multiplied by the
 * item quantity. Both date bounds are inclusive, and the total is 0 when nothing matches.
 */
public interface SaleItemRepository extends JpaRepository<SaleItem, Long> {

    /** Approximate COGS over a period: sum(quantity * product.costPrice) for sold items. */
    @Query("SELECT COALESCE(SUM(si.quantity * si.product.costPrice), 0) FROM SaleItem si " +
           "WHERE si.sale.saleDate >= :from AND si.sale.saleDate <= :to")
    BigDecimal sumCogsBetween(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);
}
