/*
 * Maps one product line of a purchase to the purchase_items table, storing quantity and unit cost.
 * It computes the line value on demand instead of storing it.
 */
package com.bravirio.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** One product line of a purchase: quantity received at a unit cost. */
@Entity
@Table(name = "purchase_items")
public class PurchaseItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link to the purchase, so this field, not the parent's list, writes
     * purchase_id.
     */
    @ManyToOne
    @JoinColumn(name = "purchase_id")
    private Purchase purchase;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Four decimal places allow fractional quantities such as 2.5 kg.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    @Column(name = "unit_cost", precision = 14, scale = 2)
    private BigDecimal unitCost;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Purchase getPurchase() { return purchase; }
    public void setPurchase(Purchase purchase) { this.purchase = purchase; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getUnitCost() { return unitCost; }
    public void setUnitCost(BigDecimal unitCost) { this.unitCost = unitCost; }

    /** Quantity times unit cost; zero while either is missing. */
    public BigDecimal getLineTotal() {
        // BigDecimal.multiply adds the two scales and does not round. For example, 2.5000 ×
        // 1200.00 gives 3000.000000 at scale 6.
        return quantity == null || unitCost == null ? BigDecimal.ZERO : quantity.multiply(unitCost);
    }
}
