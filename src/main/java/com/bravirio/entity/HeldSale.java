/*
 * A persisted POS cart parked for later, holding when it was parked, an optional note, the
 * customer and cashier, and its product lines. The lines are cascaded with orphan removal, so
 * saving or deleting the held sale saves or deletes its lines, and dropping a line from the list
 * deletes that row on flush.
 */
package com.bravirio.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/** A POS cart parked for later; resuming it deletes it. */
@Entity
@Table(name = "held_sales")
public class HeldSale {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set when the Java object is constructed; a loaded held sale takes the stored value instead.
     */
    @Column(name = "held_at", nullable = false)
    private LocalDateTime heldAt = LocalDateTime.now();

    @Column(length = 255)
    private String note;

    /**
     * Customer and cashier links are both nullable.
     */
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "cashier_id")
    private User cashier;

    /**
     * Lines come back sorted by id; each HeldSaleItem must have its heldSale set, since that field
     * holds the foreign key.
     */
    @OneToMany(mappedBy = "heldSale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<HeldSaleItem> items = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDateTime getHeldAt() { return heldAt; }
    public void setHeldAt(LocalDateTime heldAt) { this.heldAt = heldAt; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer customer) { this.customer = customer; }
    public User getCashier() { return cashier; }
    public void setCashier(User cashier) { this.cashier = cashier; }
    public List<HeldSaleItem> getItems() { return items; }
    public void setItems(List<HeldSaleItem> items) { this.items = items; }
}
