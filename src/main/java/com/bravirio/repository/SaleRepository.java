/*
 * Queries Sale rows for listings, invoice-number checks, EFRIS sync follow-up and date-range
 * reports. It also totals sales by period or by payment method and searches by invoice number and
 * customer name.
 */
package com.bravirio.repository;

import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Sale;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleRepository extends JpaRepository<Sale, Long> {
    List<Sale> findAllByOrderBySaleDateDesc();

    List<Sale> findAllByOrderBySaleDateAsc();

    /**
     * Returns true if any sale already carries this invoice number.
     */
    boolean existsByInvoiceNumber(String invoiceNumber);

    /** Sales in any of the given EFRIS sync statuses. */
    List<Sale> findByEfrisSyncStatusInOrderBySaleDateDesc(Collection<EfrisSyncStatus> statuses);

    /**
     * Both bounds are inclusive here, unlike the totals below, which exclude :to.
     */
    @Query("SELECT s FROM Sale s WHERE s.saleDate >= :from AND s.saleDate <= :to ORDER BY s.saleDate DESC")
    List<Sale> findByDateRange(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * Uses the half-open window from :from up to but not including :to, so a sale stamped exactly
     * at :to is left out. Back-to-back windows, such as midnight to midnight, therefore never
     * count a sale twice. The total is 0 when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(s.grandTotal), 0) FROM Sale s WHERE s.saleDate >= :from AND s.saleDate < :to")
    BigDecimal sumGrandTotalBetween(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * The LEFT JOIN keeps sales that have no customer, and those can match only on invoice number.
     * The term matches as a substring anywhere, ignoring case.
     */
    @Query("SELECT s FROM Sale s LEFT JOIN s.customer c WHERE LOWER(s.invoiceNumber) LIKE LOWER(CONCAT('%',:q,'%')) OR (c IS NOT NULL AND LOWER(c.name) LIKE LOWER(CONCAT('%',:q,'%'))) ORDER BY s.saleDate DESC")
    Page<Sale> search(@Param("q") String query, Pageable pageable);

    /** Unpaged variant of search. */
    @Query("SELECT s FROM Sale s LEFT JOIN s.customer c WHERE LOWER(s.invoiceNumber) LIKE LOWER(CONCAT('%',:q,'%')) OR (c IS NOT NULL AND LOWER(c.name) LIKE LOWER(CONCAT('%',:q,'%'))) ORDER BY s.saleDate DESC")
    List<Sale> searchAll(@Param("q") String query);

    List<Sale> findByPaymentMethodOrderBySaleDateDesc(PaymentMethod paymentMethod);

    /**
     * Uses the same half-open window as the totals above, restricted to one payment method, and
     * returns 0 when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(s.grandTotal), 0) FROM Sale s WHERE s.paymentMethod = :pm AND s.saleDate >= :from AND s.saleDate < :to")
    BigDecimal sumByPaymentMethodBetween(@Param("pm") PaymentMethod paymentMethod, @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /** Total revenue (grand total) over a period. */
    @Query("SELECT COALESCE(SUM(s.grandTotal), 0) FROM Sale s WHERE s.saleDate >= :from AND s.saleDate < :to")
    BigDecimal sumRevenueBetween(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);
}
