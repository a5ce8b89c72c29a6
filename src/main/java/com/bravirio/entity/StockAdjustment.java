/*
 * Maps a manual stock correction to the stock_adjustments table. The header holds one direction
 * for all its lines, along with the date, the reason and the EFRIS sync outcome. The lines are
 * owned by the header through cascade and orphan removal, so saving the header saves them and
 * dropping one from the list deletes its row. Each line must point back to its header to be
 * linked.
 */
package com.bravirio.entity;

import java.time.LocalDate;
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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.springframework.format.annotation.DateTimeFormat;

/** A manual stock correction in one direction, with a reason and one line per product. */
@Entity
@Table(name = "stock_adjustments")
public class StockAdjustment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "adjustment_number", length = 30)
    private String adjustmentNumber;

    /**
     * Nullable and without a default, so an adjustment can be saved without a direction. Its lines
     * carry no sign of their own.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private AdjustmentDirection direction;

    /**
     * Bound from ISO yyyy-MM-dd form text. It has no default, unlike createdAt.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    @Column(name = "adjustment_date")
    private LocalDate adjustmentDate;

    @Column(length = 500)
    private String reason;

    /**
     * New adjustments start as NOT_SYNCED, stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "efris_sync_status", nullable = false, length = 20)
    private EfrisSyncStatus efrisSyncStatus = EfrisSyncStatus.NOT_SYNCED;

    /**
     * Up to 1000 characters.
     */
    @Column(name = "efris_sync_message", length = 1000)
    private String efrisSyncMessage;

    /**
     * Set when the object is built; a loaded row overwrites it.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt = LocalDateTime.now();

    /** Replaced wholesale on edit, so removed lines are deleted. */
    @OneToMany(mappedBy = "adjustment", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<StockAdjustmentItem> items = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAdjustmentNumber() { return adjustmentNumber; }
    public void setAdjustmentNumber(String adjustmentNumber) { this.adjustmentNumber = adjustmentNumber; }
    public AdjustmentDirection getDirection() { return direction; }
    public void setDirection(AdjustmentDirection direction) { this.direction = direction; }
    public LocalDate getAdjustmentDate() { return adjustmentDate; }
    public void setAdjustmentDate(LocalDate adjustmentDate) { this.adjustmentDate = adjustmentDate; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public EfrisSyncStatus getEfrisSyncStatus() { return efrisSyncStatus; }
    public void setEfrisSyncStatus(EfrisSyncStatus efrisSyncStatus) { this.efrisSyncStatus = efrisSyncStatus; }
    public String getEfrisSyncMessage() { return efrisSyncMessage; }
    public void setEfrisSyncMessage(String efrisSyncMessage) { this.efrisSyncMessage = efrisSyncMessage; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public List<StockAdjustmentItem> getItems() { return items; }
    /**
     * Swaps the list reference. Each new line still needs setAdjustment for its adjustment_id to
     * be written.
     */
    public void setItems(List<StockAdjustmentItem> items) { this.items = items; }
}
