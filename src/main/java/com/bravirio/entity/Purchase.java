/*
 * Maps a supplier delivery to the purchases table as a header that owns its product lines. It
 * records the supplier, the date, the payment state and the EFRIS sync outcome. The lines point
 * back to it, and saving the header cascades to them. The header's total is a stored column;
 * nothing in this class derives it from the lines.
 */
package com.bravirio.entity;

import java.math.BigDecimal;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.springframework.format.annotation.DateTimeFormat;

/** A stock-in document: goods received from a supplier, one line per product. */
@Entity
@Table(name = "purchases")
public class Purchase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * No uniqueness is declared, so two purchases may carry the same number.
     */
    @Column(name = "purchase_number", length = 30)
    private String purchaseNumber;

    @ManyToOne
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    /**
     * Lets Spring form binding parse ISO yyyy-MM-dd text into the date.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    @Column(name = "purchase_date")
    private LocalDate purchaseDate = LocalDate.now();

    /** Sum of the line totals, set when the purchase is saved. */
    @Column(name = "total_amount", precision = 14, scale = 2)
    private BigDecimal totalAmount;

    @Column(length = 500)
    private String notes;

    /** Whether the supplier has been paid; unpaid purchases count as creditors. */
    @Column(nullable = false)
    private boolean paid = false;

    /**
     * Set at construction in the JVM's default zone, not by the database.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt = LocalDateTime.now();

    /**
     * Stored as the constant's name, so renaming an EfrisSyncStatus constant leaves old rows
     * unreadable. New purchases start as NOT_SYNCED.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "efris_sync_status", nullable = false, length = 20)
    private EfrisSyncStatus efrisSyncStatus = EfrisSyncStatus.NOT_SYNCED;

    @Column(name = "efris_sync_message", length = 1000)
    private String efrisSyncMessage;

    /**
     * Each PurchaseItem must have its purchase set to be linked, since this side is mapped by that
     * field. Without orphan removal, dropping a line from the list does not delete its row.
     */
    @OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<PurchaseItem> items = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getPurchaseNumber() { return purchaseNumber; }
    public void setPurchaseNumber(String purchaseNumber) { this.purchaseNumber = purchaseNumber; }
    public Supplier getSupplier() { return supplier; }
    public void setSupplier(Supplier supplier) { this.supplier = supplier; }
    public LocalDate getPurchaseDate() { return purchaseDate; }
    public void setPurchaseDate(LocalDate purchaseDate) { this.purchaseDate = purchaseDate; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public boolean isPaid() { return paid; }
    public void setPaid(boolean paid) { this.paid = paid; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public EfrisSyncStatus getEfrisSyncStatus() { return efrisSyncStatus; }
    public void setEfrisSyncStatus(EfrisSyncStatus efrisSyncStatus) { this.efrisSyncStatus = efrisSyncStatus; }
    public String getEfrisSyncMessage() { return efrisSyncMessage; }
    public void setEfrisSyncMessage(String efrisSyncMessage) { this.efrisSyncMessage = efrisSyncMessage; }
    public List<PurchaseItem> getItems() { return items; }
    public void setItems(List<PurchaseItem> items) { this.items = items; }
}
