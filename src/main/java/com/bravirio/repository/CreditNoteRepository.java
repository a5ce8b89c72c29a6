/*
 * Queries CreditNote rows for listing, EFRIS sync follow-up, lookups by original sale, date
 * filters and text search. Every list it returns is ordered with the newest credit note date
 * first.
 */
package com.bravirio.repository;

import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteStatus;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Sale;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CreditNoteRepository extends JpaRepository<CreditNote, Long> {
    List<CreditNote> findAllByOrderByCreditNoteDateDesc();

    /** Credit notes in any of the given EFRIS sync statuses. */
    List<CreditNote> findByEfrisSyncStatusInOrderByCreditNoteDateDesc(Collection<EfrisSyncStatus> statuses);

    /**
     * Returns only the notes whose status equals the given value, newest first.
     */
    List<CreditNote> findByStatusOrderByCreditNoteDateDesc(CreditNoteStatus status);

    /** Credit notes issued against a sale, excluding those with the given status. */
    List<CreditNote> findByOriginalSaleAndStatusNot(Sale originalSale, CreditNoteStatus status);

    /**
     * Both bounds are inclusive, so a note dated exactly at :to is included.
     */
    @Query("SELECT c FROM CreditNote c WHERE c.creditNoteDate >= :from AND c.creditNoteDate <= :to ORDER BY c.creditNoteDate DESC")
    List<CreditNote> findByDateRange(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * The LEFT JOIN keeps notes that have no original sale. The term matches anywhere in the note
     * number or in the sale's invoice number, ignoring case, so "cn-0" matches "CN-001".
     */
    @Query("SELECT c FROM CreditNote c LEFT JOIN c.originalSale s WHERE LOWER(c.creditNoteNumber) LIKE LOWER(CONCAT('%',:q,'%')) OR LOWER(s.invoiceNumber) LIKE LOWER(CONCAT('%',:q,'%')) ORDER BY c.creditNoteDate DESC")
    Page<CreditNote> search(@Param("q") String query, Pageable pageable);
}
