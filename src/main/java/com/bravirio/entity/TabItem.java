/*
 * Maps one row of tab_items: a line on a Tab linking to a Product with the quantity ordered, the
 * price charged per unit, a free-text modifier note, a kitchen-served flag, and who added the line
 * and when. Only fields with getters and setters; nothing here computes totals or checks values.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** One product line on a tab, with its modifier note and kitchen state. */
@Entity
@Table(name = "tab_items")
public class TabItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link to the tab; the row stores it in tab_id.
     */
    @ManyToOne
    @JoinColumn(name = "tab_id")
    private Tab tab;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Holds up to four decimal places, so fractional quantities such as 0.5 or 1.2500 fit, while
     * unitPrice keeps two.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    /** Selling price plus any modifier adjustment. */
    @Column(name = "unit_price", precision = 14, scale = 2)
    private BigDecimal unitPrice;

    @Column(name = "modifiers_note", length = 500)
    private String modifiersNote;

    /**
     * Starts false for a new line, and the column rejects null.
     */
    @Column(name = "kitchen_served", nullable = false)
    private boolean kitchenServed = false;

    /**
     * Filled from the clock when the object is constructed, so a new line needs no explicit time;
     * setAddedAt overrides it.
     */
    @Column(name = "added_at")
    private LocalDateTime addedAt = LocalDateTime.now();

    /** Login name of the user who added the item. */
    @Column(name = "added_by", length = 50)
    private String addedBy;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Tab getTab() { return tab; }
    public void setTab(Tab tab) { this.tab = tab; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
    public String getModifiersNote() { return modifiersNote; }
    public void setModifiersNote(String modifiersNote) { this.modifiersNote = modifiersNote; }
    public boolean isKitchenServed() { return kitchenServed; }
    public void setKitchenServed(boolean kitchenServed) { this.kitchenServed = kitchenServed; }
    public LocalDateTime getAddedAt() { return addedAt; }
    public void setAddedAt(LocalDateTime addedAt) { this.addedAt = addedAt; }
    public String getAddedBy() { return addedBy; }
    public void setAddedBy(String addedBy) { this.addedBy = addedBy; }
}
