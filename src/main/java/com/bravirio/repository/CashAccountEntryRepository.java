/*
 * Reads and totals CashAccountEntry rows for each cash account: it lists an account's entries
 * newest first, sums their amounts into a balance, and removes entries tied to a reference.
 */
package com.bravirio.repository;

import com.bravirio.entity.CashAccount;
import com.bravirio.entity.CashAccountEntry;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CashAccountEntryRepository extends JpaRepository<CashAccountEntry, Long> {

    /**
     * Sorts newest entry date first, and entries on the same date fall back to creation time,
     * newest first.
     */
    List<CashAccountEntry> findByAccountOrderByEntryDateDescCreatedAtDesc(CashAccount account);

    /**
     * COALESCE makes an account with no entries total 0 rather than null.
     */
    @Query("SELECT COALESCE(SUM(e.amount), 0) FROM CashAccountEntry e WHERE e.account = :account")
    BigDecimal sumByAccount(@Param("account") CashAccount account);

    /** Total balance across a set of account ids. */
    @Query("SELECT COALESCE(SUM(e.amount), 0) FROM CashAccountEntry e WHERE e.account.id IN :ids")
    BigDecimal sumByAccountIds(@Param("ids") List<Long> ids);

    /**
     * This derived delete removes every entry that matches both the reference type and the
     * reference id.
     */
    void deleteByReferenceTypeAndReferenceId(String referenceType, Long referenceId);
}
