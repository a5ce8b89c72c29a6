/*
 * Maps one product line of a stock adjustment to the stock_adjustment_items table. Only the
 * product and quantity are stored here; whether stock goes up or down comes from the parent's
 * direction.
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

/** One product line of a stock adjustment; the adjustment carries the direction. */
@Entity
@Table(name = "stock_adjustment_items")
public class StockAdjustmentItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side, so this field writes adjustment_id. The parent's items list is mapped by it.
     */
    @ManyToOne
    @JoinColumn(name = "adjustment_id")
    private StockAdjustment adjustment;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Nothing here records whether the quantity adds or removes stock; that comes from the
     * parent's direction.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public StockAdjustment getAdjustment() { return adjustment; }
    public void setAdjustment(StockAdjustment adjustment) { this.adjustment = adjustment; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
}
