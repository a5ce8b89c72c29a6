package com.bravirio.repository;

import com.bravirio.entity.Customer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Customers keyed by Long id.
 */
public interface CustomerRepository extends JpaRepository<Customer, Long> {
    /**
     * Case is ignored, so the walk-in customer is found whatever case its name is stored in.
     */
    Optional<Customer> findByNameIgnoreCase(String name);
    /**
     * Inactive customers are left out; the order is by name, A to Z.
     */
    List<Customer> findByActiveTrueOrderByNameAsc();
    /** Total owed by customers: only positive balances count, zero when none. */
    @Query("SELECT COALESCE(SUM(c.balance), 0) FROM Customer c WHERE c.balance > 0")
    BigDecimal sumOutstandingBalance();
}
