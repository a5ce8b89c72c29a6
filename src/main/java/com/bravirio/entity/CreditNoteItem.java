/*
 * One persisted line of a credit note: the returned product, quantity, unit price, tax rate, and
 * the stored line total and tax amount. The line owns the foreign key to its note, so the note's
 * cascade saves it, but the link column is filled only from the creditNote field set on this
 * object.
 */
package com.bravirio.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** One returned product line of a credit note, priced as on the original sale. */
@Entity
@Table(name = "credit_note_items")
public class CreditNoteItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The owning side of the note-to-lines link; the join column is nullable, so a line saved
     * without this field has no note.
     */
    @ManyToOne
    @JoinColumn(name = "credit_note_id")
    private CreditNote creditNote;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Scale 4 allows fractional quantities such as 0.2500, finer than the two decimals kept on
     * prices and totals.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    @Column(name = "unit_price", precision = 14, scale = 2)
    private BigDecimal unitPrice;

    /**
     * The rate is stored as the enum constant's name in up to 20 characters, so renaming a TaxRate
     * constant affects stored lines.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "tax_rate", length = 20)
    private TaxRate taxRate;

    /**
     * Line total and tax amount are written as the caller computes them; this class does not say
     * whether the line total includes tax.
     */
    @Column(name = "line_total", precision = 14, scale = 2)
    private BigDecimal lineTotal;

    @Column(name = "tax_amount", precision = 14, scale = 2)
    private BigDecimal taxAmount;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public CreditNote getCreditNote() { return creditNote; }
    public void setCreditNote(CreditNote creditNote) { this.creditNote = creditNote; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
    public TaxRate getTaxRate() { return taxRate; }
    public void setTaxRate(TaxRate taxRate) { this.taxRate = taxRate; }
    public BigDecimal getLineTotal() { return lineTotal; }
    public void setLineTotal(BigDecimal lineTotal) { this.lineTotal = lineTotal; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
}
