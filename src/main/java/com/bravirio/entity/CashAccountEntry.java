/*
 * A persisted money movement on one cash account: a signed amount, a business date, the time the
 * object was built, and an optional link to the record that caused it. That link is a loose pair
 * of a type label and an id rather than a foreign key, so only the label tells which table the id
 * belongs to.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A signed movement on a cash account, optionally tied to the document that caused it. */
@Entity
@Table(name = "cash_account_entries")
public class CashAccountEntry {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Every entry must name its account, since the join column is not nullable; many entries share
     * one account.
     */
    @ManyToOne
    @JoinColumn(name = "account_id", nullable = false)
    private CashAccount account;

    /** Positive for money in, negative for money out. */
    @Column(precision = 14, scale = 2, nullable = false)
    private BigDecimal amount;

    /**
     * The business date is nullable and kept apart from createdAt, so an entry can be dated
     * differently from when it was recorded.
     */
    @Column(name = "entry_date")
    private LocalDate entryDate;

    /**
     * Read together with referenceId; the label is free text up to 30 characters and nothing here
     * checks it.
     */
    @Column(name = "reference_type", length = 30)
    private String referenceType;

    @Column(name = "reference_id")
    private Long referenceId;

    /**
     * Filled when the Java object is constructed, not when the row is saved; loading an entry from
     * the database replaces it with the stored value.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt = LocalDateTime.now();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public CashAccount getAccount() { return account; }
    public void setAccount(CashAccount account) { this.account = account; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public LocalDate getEntryDate() { return entryDate; }
    public void setEntryDate(LocalDate entryDate) { this.entryDate = entryDate; }
    public String getReferenceType() { return referenceType; }
    public void setReferenceType(String referenceType) { this.referenceType = referenceType; }
    public Long getReferenceId() { return referenceId; }
    public void setReferenceId(Long referenceId) { this.referenceId = referenceId; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
