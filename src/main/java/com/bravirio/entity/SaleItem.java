/*
 * Maps one sale line to the sale_items table. Unlike PurchaseItem, the line total, tax and
 * discount are stored columns set by the caller, not computed here. The excise columns are text
 * and numbers kept for EFRIS reporting, and isExciseApplicable reads only the flag.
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

/** One product line of a sale, with its computed totals and any excise details sent to EFRIS. */
@Entity
@Table(name = "sale_items")
public class SaleItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link, so only this field writes sale_id. The sale's items list is mapped
     * by it.
     */
    @ManyToOne
    @JoinColumn(name = "sale_id")
    private Sale sale;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /**
     * Four decimal places allow fractional quantities.
     */
    @Column(precision = 14, scale = 4)
    private BigDecimal quantity;

    @Column(name = "unit_price", precision = 14, scale = 2)
    private BigDecimal unitPrice;

    /**
     * Stored by TaxRate constant name, so renaming a constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "tax_rate", length = 20)
    private TaxRate taxRate;

    /**
     * A stored value; nothing here recomputes it from quantity and unitPrice.
     */
    @Column(name = "line_total", precision = 14, scale = 2)
    private BigDecimal lineTotal;

    @Column(name = "tax_amount", precision = 14, scale = 2)
    private BigDecimal taxAmount;

    /**
     * Scale 2, the same as the other money columns on the line.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal discount;

    /**
     * Holds the chosen modifiers as text of up to 2000 characters, with no link to Modifier rows,
     * so later edits to modifiers do not change past lines.
     */
    @Column(name = "modifiers_json", length = 2000)
    private String modifiersJson;

    /** "1" when excise duty applies to this line. */
    @Column(name = "excise_flag", length = 5)
    private String exciseFlag;

    /**
     * Stored as text up to 50 characters, not as a link to another table.
     */
    @Column(name = "excise_category_id", length = 50)
    private String exciseCategoryId;

    @Column(name = "excise_category_name", length = 255)
    private String exciseCategoryName;

    /** "1" for a percentage rate, "2" for a price per stick. */
    @Column(name = "excise_rule", length = 5)
    private String exciseRule;

    /** Plain decimal text, e.g. "12.5". */
    @Column(name = "excise_rate", length = 30)
    private String exciseRate;

    /**
     * Used with exciseRule "2", the per-stick rule; scale 2 with up to 8 integer digits.
     */
    @Column(name = "excise_stick", precision = 10, scale = 2)
    private BigDecimal exciseStick;

    /**
     * Short text code of up to 10 characters.
     */
    @Column(name = "excise_currency", length = 10)
    private String exciseCurrency;

    /**
     * Free text of up to 20 characters.
     */
    @Column(name = "excise_unit", length = 20)
    private String exciseUnit;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Sale getSale() { return sale; }
    public void setSale(Sale sale) { this.sale = sale; }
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
    public BigDecimal getDiscount() { return discount; }
    public void setDiscount(BigDecimal discount) { this.discount = discount; }
    public String getModifiersJson() { return modifiersJson; }
    public void setModifiersJson(String modifiersJson) { this.modifiersJson = modifiersJson; }
    public String getExciseFlag() { return exciseFlag; }
    public void setExciseFlag(String exciseFlag) { this.exciseFlag = exciseFlag; }
    public String getExciseCategoryId() { return exciseCategoryId; }
    public void setExciseCategoryId(String exciseCategoryId) { this.exciseCategoryId = exciseCategoryId; }
    public String getExciseCategoryName() { return exciseCategoryName; }
    public void setExciseCategoryName(String exciseCategoryName) { this.exciseCategoryName = exciseCategoryName; }
    public String getExciseRule() { return exciseRule; }
    public void setExciseRule(String exciseRule) { this.exciseRule = exciseRule; }
    public String getExciseRate() { return exciseRate; }
    public void setExciseRate(String exciseRate) { this.exciseRate = exciseRate; }
    public BigDecimal getExciseStick() { return exciseStick; }
    public void setExciseStick(BigDecimal exciseStick) { this.exciseStick = exciseStick; }
    public String getExciseCurrency() { return exciseCurrency; }
    public void setExciseCurrency(String exciseCurrency) { this.exciseCurrency = exciseCurrency; }
    public String getExciseUnit() { return exciseUnit; }
    public void setExciseUnit(String exciseUnit) { this.exciseUnit = exciseUnit; }

    /** Excise applies when the stored flag is "1". */
    public boolean isExciseApplicable() { return "1".equals(exciseFlag); }
}
