package com.bravirio.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PreRemove;
import javax.persistence.Table;

/** A named set of add-on options (e.g. sizes, extras) that products can offer at the till. */
@Entity
@Table(name = "modifier_groups")
public class ModifierGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 100)
    private String name;

    /** Whether one option must be chosen. */
    @Column(nullable = false)
    private boolean required = false;

    /** Whether several options may be chosen at once. */
    @Column(name = "multi_select", nullable = false)
    private boolean multiSelect = false;

    /**
     * This is a primitive int, so a group without a set order gets 0 and sorts ahead of any group
     * with a positive order.
     */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;

    /**
     * The group owns its options. Saving or deleting the group does the same to them, and an
     * option taken out of this list is deleted. Options with an equal display order fall back to
     * id order.
     */
    @OneToMany(mappedBy = "group", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("displayOrder ASC, id ASC")
    private List<Modifier> options = new ArrayList<>();

    /** Products offering this group; the link rows are owned by Product. */
    @ManyToMany(mappedBy = "modifierGroups")
    private List<Product> products = new ArrayList<>();

    /** Unlinks the group from its products so deleting it does not break their join rows. */
    @PreRemove
    private void detachFromProducts() {
        // This side is the inverse of the link, so its join rows go away only when each owning
        // product drops the group from its own list.
        for (Product product : products) {
            // Only each product's list is changed, never products itself, so the loop's own list
            // is not altered while it runs.
            product.getModifierGroups().remove(this);
        }
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public List<Modifier> getOptions() { return options; }
    public void setOptions(List<Modifier> options) { this.options = options; }
}
