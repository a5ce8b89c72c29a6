package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A numbered table on the floor plan; removing one only marks it inactive. */
@Entity
@Table(name = "dining_tables")
public class DiningTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nullable and not unique here; an unset number renders as "Table null".
     */
    @Column(name = "table_number")
    private Integer tableNumber;

    /** Position on the floor plan; tables with equal order are sorted by number. */
    @Column(name = "display_order")
    private Integer displayOrder = 0;

    /**
     * Stored by constant name and starts AVAILABLE.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private TableStatus status = TableStatus.AVAILABLE;

    /**
     * Setting this to false is how a table is removed; its row and history stay.
     */
    @Column(nullable = false)
    private boolean active = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getTableNumber() { return tableNumber; }
    public void setTableNumber(Integer tableNumber) { this.tableNumber = tableNumber; }
    public Integer getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }
    public TableStatus getStatus() { return status; }
    public void setStatus(TableStatus status) { this.status = status; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** "Table " followed by the table number. */
    public String getDisplayName() { return "Table " + tableNumber; }
}
