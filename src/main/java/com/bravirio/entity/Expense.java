/*
 * A persisted expense with a required heading, amount and date.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A business expense recorded under one of the fixed expense headings. */
@Entity
@Table(name = "expenses")
public class Expense {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The heading is stored as the enum constant's name, up to 30 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private ExpenseCategory category;

    /**
     * Required, at scale 2; the sign is not checked here.
     */
    @Column(precision = 14, scale = 2, nullable = false)
    private BigDecimal amount;

    /**
     * A calendar date without a time of day, required on every expense.
     */
    @Column(name = "expense_date", nullable = false)
    private LocalDate expenseDate;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public ExpenseCategory getCategory() { return category; }
    public void setCategory(ExpenseCategory category) { this.category = category; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public LocalDate getExpenseDate() { return expenseDate; }
    public void setExpenseDate(LocalDate expenseDate) { this.expenseDate = expenseDate; }
}
