/*
 * Looks up CashAccount rows and adds a listing of active accounts sorted by name from A to Z.
 */
package com.bravirio.repository;

import com.bravirio.entity.CashAccount;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CashAccountRepository extends JpaRepository<CashAccount, Long> {

    List<CashAccount> findByActiveTrueOrderByNameAsc();
}
