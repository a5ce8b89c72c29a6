/*
 * A persisted cash or bank account holding a name, an opening balance and an active flag; entries
 * in cash_account_entries point at it through their account column.
 */
package com.bravirio.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A cash or bank account; its balance is the opening balance plus the sum of its entries. */
@Entity
@Table(name = "cash_accounts")
public class CashAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;

    /**
     * Precision 14 with scale 2 allows up to 12 digits before the point, e.g. 999999999999.99; the
     * zero default lets an account saved without an opening balance pass the not-null rule.
     */
    @Column(name = "opening_balance", precision = 14, scale = 2, nullable = false)
    private BigDecimal openingBalance = BigDecimal.ZERO;

    /**
     * New accounts start active.
     */
    @Column(nullable = false)
    private boolean active = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getOpeningBalance() { return openingBalance; }
    public void setOpeningBalance(BigDecimal openingBalance) { this.openingBalance = openingBalance; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
