/*
 * Maps one option of a modifier group to a row of the modifiers table, with its label, its price
 * change and its place in the list. The link to the group is held on this side, and the group
 * loads its options sorted by display order.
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

/** One option within a modifier group, with the amount it adds to (or takes off) the price. */
@Entity
@Table(name = "modifiers")
public class Modifier {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link, because ModifierGroup.options is mapped by this field. Only this
     * value writes group_id, so an option added to a group's list without being set here is saved
     * with no group.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    private ModifierGroup group;

    @Column(nullable = false, length = 100)
    private String name;

    @Column(name = "price_adjustment", precision = 14, scale = 2)
    private BigDecimal priceAdjustment = BigDecimal.ZERO;

    /**
     * The group sorts options by this value, then by id, so options with equal values keep their
     * insertion order.
     */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public ModifierGroup getGroup() { return group; }
    public void setGroup(ModifierGroup group) { this.group = group; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getPriceAdjustment() { return priceAdjustment; }
    public void setPriceAdjustment(BigDecimal priceAdjustment) { this.priceAdjustment = priceAdjustment; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
}
