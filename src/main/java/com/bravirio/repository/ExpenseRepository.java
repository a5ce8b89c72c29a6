package com.bravirio.repository;

import com.bravirio.entity.Expense;
import com.bravirio.entity.ExpenseCategory;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Expenses keyed by Long id. Both sums include both ends of the date range and return zero, never
 * null, when nothing matches.
 */
public interface ExpenseRepository extends JpaRepository<Expense, Long> {
    /**
     * Passing the same date as from and to sums that single day.
     */
    @Query("SELECT COALESCE(SUM(e.amount), 0) FROM Expense e WHERE e.expenseDate >= :from AND e.expenseDate <= :to")
    BigDecimal sumBetween(@Param("from") LocalDate from, @Param("to") LocalDate to);
    /**
     * The category is compared by entity. A null category matches no row, because "= null" is
     * never true in SQL.
     */
    @Query("SELECT COALESCE(SUM(e.amount), 0) FROM Expense e WHERE e.category = :category "
            + "AND e.expenseDate >= :from AND e.expenseDate <= :to")
    BigDecimal sumByCategory(@Param("category") ExpenseCategory category,
                             @Param("from") LocalDate from, @Param("to") LocalDate to);
}
