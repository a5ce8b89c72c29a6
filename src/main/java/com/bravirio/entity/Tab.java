/*
 * Maps an open bill to the tabs table, optionally tied to a dining table. It starts as OPEN with
 * the current time, and gets a closing time when it is settled or voided. Its items point back to
 * it, and getTotal sums them on demand instead of storing a total.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/** An open bill, optionally on a dining table, that collects items until settled or voided. */
@Entity
@Table(name = "tabs")
public class Tab {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "tab_name", length = 100)
    private String tabName;

    /**
     * Nullable, so a tab can exist without a dining table.
     */
    @ManyToOne
    @JoinColumn(name = "dining_table_id")
    private DiningTable diningTable;

    /**
     * New tabs start as OPEN, stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private TabStatus status = TabStatus.OPEN;

    /**
     * Set when the object is built; a loaded row overwrites it.
     */
    @Column(name = "opened_at", nullable = false)
    private LocalDateTime openedAt = LocalDateTime.now();

    /** Login name of the user who opened the tab. */
    @Column(name = "opened_by", length = 50)
    private String openedBy;

    /**
     * Stays null while the tab is open.
     */
    @Column(name = "closed_at")
    private LocalDateTime closedAt;

    /** Items are added and removed through their own repository. */
    @OneToMany(mappedBy = "tab", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<TabItem> items = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTabName() { return tabName; }
    public void setTabName(String tabName) { this.tabName = tabName; }
    public DiningTable getDiningTable() { return diningTable; }
    public void setDiningTable(DiningTable diningTable) { this.diningTable = diningTable; }
    public TabStatus getStatus() { return status; }
    public void setStatus(TabStatus status) { this.status = status; }
    public LocalDateTime getOpenedAt() { return openedAt; }
    public void setOpenedAt(LocalDateTime openedAt) { this.openedAt = openedAt; }
    public String getOpenedBy() { return openedBy; }
    public void setOpenedBy(String openedBy) { this.openedBy = openedBy; }
    public LocalDateTime getClosedAt() { return closedAt; }
    public void setClosedAt(LocalDateTime closedAt) { this.closedAt = closedAt; }
    public List<TabItem> getItems() { return items; }
    public void setItems(List<TabItem> items) { this.items = items; }

    /** Sum of quantity times unit price over the items; lines missing either count as zero. */
    public BigDecimal getTotal() {
        // Starting at zero means a tab with no items totals 0.
        BigDecimal total = BigDecimal.ZERO;
        for (TabItem item : items) {
            // A line missing quantity or price is skipped rather than failing the whole total.
            if (item.getQuantity() != null && item.getUnitPrice() != null) {
                // No rounding is applied, so the result keeps the combined scale. For example, 2 ×
                // 5000.00 plus 1 × 3000.00 gives 13000.00. The items list is lazily loaded by JPA
                // default, so reading it outside an open session can fail.
                total = total.add(item.getQuantity().multiply(item.getUnitPrice()));
            }
        }
        return total;
    }
}
