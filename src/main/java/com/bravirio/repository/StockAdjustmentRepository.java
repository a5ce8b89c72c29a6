/*
 * Lists StockAdjustment rows with the newest first, filters them by EFRIS sync status and searches
 * them by text.
 */
package com.bravirio.repository;

import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.StockAdjustment;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockAdjustmentRepository extends JpaRepository<StockAdjustment, Long> {
    List<StockAdjustment> findAllByOrderByCreatedAtDesc();

    /** Stock adjustments in any of the given EFRIS sync statuses. */
    List<StockAdjustment> findByEfrisSyncStatusInOrderByCreatedAtDesc(Collection<EfrisSyncStatus> statuses);

    /**
     * Matches the term anywhere in the adjustment number or the reason, ignoring case, so "dam"
     * finds the reason "Damaged stock". COALESCE compares a null reason as an empty string, which
     * matches only an empty term.
     */
    @Query("SELECT a FROM StockAdjustment a WHERE LOWER(a.adjustmentNumber) LIKE LOWER(CONCAT('%',:q,'%')) OR LOWER(COALESCE(a.reason,'')) LIKE LOWER(CONCAT('%',:q,'%')) ORDER BY a.createdAt DESC")
    Page<StockAdjustment> search(@Param("q") String query, Pageable pageable);
}
