package com.bravirio.repository;

import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Purchase;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Purchases (stock-ins) keyed by Long id.
 */
public interface PurchaseRepository extends JpaRepository<Purchase, Long> {
    /**
     * Newest first.
     */
    List<Purchase> findAllByOrderByCreatedAtDesc();
    /** Purchases in any of the given EFRIS sync statuses. */
    List<Purchase> findByEfrisSyncStatusInOrderByCreatedAtDesc(Collection<EfrisSyncStatus> statuses);
    /**
     * The LEFT JOIN keeps purchases with no supplier; for those only the number and notes can
     * match. The order comes from pageable.
     */
    @Query("SELECT p FROM Purchase p LEFT JOIN p.supplier s WHERE LOWER(p.purchaseNumber) LIKE LOWER(CONCAT('%',:q,'%')) "
            + "OR LOWER(COALESCE(p.notes,'')) LIKE LOWER(CONCAT('%',:q,'%')) OR LOWER(COALESCE(s.name,'')) LIKE LOWER(CONCAT('%',:q,'%'))")
    Page<Purchase> search(@Param("q") String query, Pageable pageable);
    /** What is still owed to suppliers: the totals of purchases not marked paid. */
    @Query("SELECT COALESCE(SUM(p.totalAmount), 0) FROM Purchase p WHERE p.paid = false")
    BigDecimal sumUnpaid();
}
