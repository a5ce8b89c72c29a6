/*
 * Maps the products table: one sellable item with a unique code, cost and selling prices, a VAT
 * class, reorder level, display icon, active and kitchen routing flags, EFRIS goods registration
 * and sync result, excise duty settings and attached modifier groups. Category, unit, piece
 * measure unit and modifier groups are loaded eagerly, so loading a product also loads them.
 * Whether an item is a service is derived from its category, and with no category it counts as
 * goods. Bean validation annotations on name, code and prices are checked when validation runs,
 * separately from the column constraints the database applies on insert.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

/** A sellable item with prices, a tax rate, a reorder level and optional EFRIS registration. */
@Entity
@Table(name = "products")
public class Product {

    /**
     * The database assigns the id on insert, so it is null on a new object until it has been
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * NotBlank rejects null, empty and whitespace-only names at validation; the column itself only
     * forbids null.
     */
    @NotBlank
    @Column(nullable = false, length = 150)
    private String name;

    /**
     * Unique in the database: saving a second product with the same code fails at insert, not in
     * this class.
     */
    @NotBlank
    @Column(nullable = false, unique = true, length = 50)
    private String code;   // SKU / barcode

    /**
     * Nullable; a product with no category makes isService return false.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "category_id")
    private Category category;

    /**
     * Nullable and loaded together with the product.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "unit_id")
    private Unit unit;

    /**
     * Precision 14, scale 2 allows up to 12 digits before the point, for example 999999999999.99.
     * It defaults to zero, so a new product passes NotNull.
     */
    @NotNull
    @PositiveOrZero
    @Column(name = "cost_price", precision = 14, scale = 2)
    private BigDecimal costPrice = BigDecimal.ZERO;

    /**
     * No default: a new product fails NotNull validation and the NOT NULL column until a price is
     * set.
     */
    @NotNull
    @PositiveOrZero
    @Column(name = "selling_price", precision = 14, scale = 2, nullable = false)
    private BigDecimal sellingPrice;

    /**
     * Stored by constant name and defaults to STANDARD; renaming a TaxRate constant leaves saved
     * rows that no longer match any constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "tax_rate", nullable = false, length = 20)
    private TaxRate taxRate = TaxRate.STANDARD;

    /**
     * Boxed Integer with default 0; a row with a null column loads as null, so callers comparing
     * against it must handle null.
     */
    @Column(name = "reorder_level")
    private Integer reorderLevel = 0;

    /**
     * Defaults to an emoji glyph; the column holds up to 10 characters.
     */
    @Column(length = 10)
    private String icon = "📦";

    @Column(name = "efris_commodity_category_id", length = 50)
    private String efrisCommodityCategoryId;

    @Column(name = "efris_commodity_name", length = 200)
    private String efrisCommodityName;

    /**
     * New products start active; the column is NOT NULL.
     */
    @Column(nullable = false)
    private boolean active = true;

    /** Whether this item should be routed to the Kitchen Display when rung up. */
    @Column(name = "send_to_kitchen", nullable = false)
    private boolean sendToKitchen = false;

    // EFRIS registration
    @Column(name = "efris_goods_id", length = 50)
    private String efrisGoodsId;

    /**
     * Starts at NOT_SYNCED and is stored by name; a FAILED status goes with a reason in
     * efrisSyncMessage.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "efris_sync_status", nullable = false, length = 20)
    private EfrisSyncStatus efrisSyncStatus = EfrisSyncStatus.NOT_SYNCED;

    /**
     * Holds up to 1000 characters.
     */
    @Column(name = "efris_sync_message", length = 1000)
    private String efrisSyncMessage;

    /**
     * Set from the JVM clock when the object is constructed, not at insert; a loaded row
     * overwrites it with the stored time.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt = LocalDateTime.now();

    /** Optional modifier/add-on groups attached to this item — see ModifierGroup. */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "product_modifier_groups",
            joinColumns = @JoinColumn(name = "product_id"),
            inverseJoinColumns = @JoinColumn(name = "modifier_group_id")
    )
    private List<ModifierGroup> modifierGroups = new ArrayList<>();

    // ── Excise Duty ──
    @Column(name = "excise_applicable", nullable = false)
    private boolean exciseApplicable = false;

    /**
     * The excise fields are plain nullable columns, and nothing in this class ties them to
     * exciseApplicable.
     */
    @Column(name = "excise_category_id", length = 50)
    private String exciseCategoryId;

    @Column(name = "excise_category_name", length = 255)
    private String exciseCategoryName;

    /** The item's pieces unit, used as the measure unit for excise. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "piece_measure_unit_id")
    private Unit pieceMeasureUnit;

    /**
     * Precision 10, scale 4 allows six digits before the point, for example 12.5000.
     */
    @Column(name = "excise_rate_percent", precision = 10, scale = 4)
    private BigDecimal exciseRatePercent;

    /**
     * Precision 14, scale 4 leaves ten digits before the point.
     */
    @Column(name = "excise_rate_price", precision = 14, scale = 4)
    private BigDecimal exciseRatePrice;

    /**
     * Precision 10, scale 2 leaves eight digits before the point.
     */
    @Column(name = "excise_stick", precision = 10, scale = 2)
    private BigDecimal exciseStick;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }
    public Unit getUnit() { return unit; }
    public void setUnit(Unit unit) { this.unit = unit; }
    public BigDecimal getCostPrice() { return costPrice; }
    public void setCostPrice(BigDecimal costPrice) { this.costPrice = costPrice; }
    public BigDecimal getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(BigDecimal sellingPrice) { this.sellingPrice = sellingPrice; }
    public TaxRate getTaxRate() { return taxRate; }
    public void setTaxRate(TaxRate taxRate) { this.taxRate = taxRate; }
    public Integer getReorderLevel() { return reorderLevel; }
    public void setReorderLevel(Integer reorderLevel) { this.reorderLevel = reorderLevel; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getEfrisCommodityCategoryId() { return efrisCommodityCategoryId; }
    public void setEfrisCommodityCategoryId(String efrisCommodityCategoryId) { this.efrisCommodityCategoryId = efrisCommodityCategoryId; }
    public String getEfrisCommodityName() { return efrisCommodityName; }
    public void setEfrisCommodityName(String efrisCommodityName) { this.efrisCommodityName = efrisCommodityName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isSendToKitchen() { return sendToKitchen; }
    public void setSendToKitchen(boolean sendToKitchen) { this.sendToKitchen = sendToKitchen; }
    public String getEfrisGoodsId() { return efrisGoodsId; }
    public void setEfrisGoodsId(String efrisGoodsId) { this.efrisGoodsId = efrisGoodsId; }
    public EfrisSyncStatus getEfrisSyncStatus() { return efrisSyncStatus; }
    public void setEfrisSyncStatus(EfrisSyncStatus efrisSyncStatus) { this.efrisSyncStatus = efrisSyncStatus; }
    public String getEfrisSyncMessage() { return efrisSyncMessage; }
    public void setEfrisSyncMessage(String efrisSyncMessage) { this.efrisSyncMessage = efrisSyncMessage; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    /** A product is a service when its category is a service category. */
    public boolean isService() { return category != null && category.isService(); }

    public boolean isExciseApplicable() { return exciseApplicable; }
    public void setExciseApplicable(boolean exciseApplicable) { this.exciseApplicable = exciseApplicable; }
    public String getExciseCategoryId() { return exciseCategoryId; }
    public void setExciseCategoryId(String exciseCategoryId) { this.exciseCategoryId = exciseCategoryId; }
    public String getExciseCategoryName() { return exciseCategoryName; }
    public void setExciseCategoryName(String exciseCategoryName) { this.exciseCategoryName = exciseCategoryName; }
    public Unit getPieceMeasureUnit() { return pieceMeasureUnit; }
    public void setPieceMeasureUnit(Unit pieceMeasureUnit) { this.pieceMeasureUnit = pieceMeasureUnit; }
    public BigDecimal getExciseRatePercent() { return exciseRatePercent; }
    public void setExciseRatePercent(BigDecimal exciseRatePercent) { this.exciseRatePercent = exciseRatePercent; }
    public BigDecimal getExciseRatePrice() { return exciseRatePrice; }
    public void setExciseRatePrice(BigDecimal exciseRatePrice) { this.exciseRatePrice = exciseRatePrice; }
    public BigDecimal getExciseStick() { return exciseStick; }
    public void setExciseStick(BigDecimal exciseStick) { this.exciseStick = exciseStick; }
    /**
     * Returns the held list itself, so adding or removing groups changes the association that is
     * written on the next flush of a managed product.
     */
    public List<ModifierGroup> getModifierGroups() { return modifierGroups; }
    /**
     * Replaces the whole list; passing null leaves getModifierGroups returning null.
     */
    public void setModifierGroups(List<ModifierGroup> modifierGroups) { this.modifierGroups = modifierGroups; }
}
