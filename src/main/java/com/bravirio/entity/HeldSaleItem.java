/*
 * One persisted product line of a held sale, with the quantity and a unit price stored on the line
 * itself.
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

/** One product line of a held sale. */
@Entity
@Table(name = "held_sale_items")
public class HeldSaleItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The owning side of the link, so the held_sale_id column is filled only when this field is
     * set.
     */
    @ManyToOne
    @JoinColumn(name = "held_sale_id")
    private HeldSale heldSale;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Scale 4 allows fractional quantities such as 1.5000.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    /**
     * The price is kept on this line at scale 2 and is not read from the product.
     */
    @Column(name = "unit_price", precision = 14, scale = 2)
    private BigDecimal unitPrice;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public HeldSale getHeldSale() { return heldSale; }
    public void setHeldSale(HeldSale heldSale) { this.heldSale = heldSale; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
}
