/*
 * A persisted credit note for a return against an earlier sale, linking the original sale, the
 * customer and the returned lines. It carries two separate states: status for the internal
 * approval, which starts as pending approval and is paired with who requested it, who approved it
 * and when, and efrisSyncStatus for the tax-authority submission, which starts as not synced. That
 * submission first yields efrisReferenceNo, used to query the outcome, and only after approval
 * there efrisCreditNoteNo. The money totals are plain stored values; nothing in this class derives
 * them from the lines.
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

/** A return against an earlier sale, awaiting or past approval, with its EFRIS credit note state. */
@Entity
@Table(name = "credit_notes")
public class CreditNote {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The number must be unique among notes, but the column allows null.
     */
    @Column(name = "credit_note_number", unique = true, length = 50)
    private String creditNoteNumber;

    @Column(name = "credit_note_date")
    private LocalDateTime creditNoteDate;

    /**
     * The sale being returned against; the join column is nullable and nothing here checks that
     * the customer matches that sale's buyer.
     */
    @ManyToOne
    @JoinColumn(name = "original_sale_id")
    private Sale originalSale;

    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * Stored as the enum name; every new note begins awaiting approval until a caller changes it.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private CreditNoteStatus status = CreditNoteStatus.PENDING_APPROVAL;

    /** EFRIS reason code; "105" requires a free-text reason. */
    @Column(name = "reason_code", length = 10)
    private String reasonCode;

    @Column(length = 500)
    private String reason;

    /**
     * Subtotal, tax and grand total are all set by callers at scale 2; none is computed here.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal subtotal;

    @Column(name = "tax_total", precision = 14, scale = 2)
    private BigDecimal taxTotal;

    @Column(name = "grand_total", precision = 14, scale = 2)
    private BigDecimal grandTotal;

    /** Lines are saved and removed together with the note. */
    @OneToMany(mappedBy = "creditNote", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<CreditNoteItem> items = new ArrayList<>();

    /**
     * The user who raised the note; kept separately from the approver so both are recorded.
     */
    @ManyToOne
    @JoinColumn(name = "requested_by_id")
    private User requestedBy;

    @ManyToOne
    @JoinColumn(name = "approved_by_id")
    private User approvedBy;

    /**
     * Stays null until a caller records the approval along with approvedBy.
     */
    @Column(name = "approved_at")
    private LocalDateTime approvedAt;

    /**
     * Independent of status, so a note can be approved internally while still not synced.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "efris_sync_status", nullable = false, length = 20)
    private EfrisSyncStatus efrisSyncStatus = EfrisSyncStatus.NOT_SYNCED;

    /**
     * Holds the last submission message, up to 1000 characters.
     */
    @Column(name = "efris_sync_message", length = 1000)
    private String efrisSyncMessage;

    /** Application reference returned when the note is submitted; used to query its outcome. */
    @Column(name = "efris_reference_no", length = 50)
    private String efrisReferenceNo;

    /** Credit note number issued by EFRIS once the application is approved there. */
    @Column(name = "efris_credit_note_no", length = 50)
    private String efrisCreditNoteNo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCreditNoteNumber() { return creditNoteNumber; }
    public void setCreditNoteNumber(String creditNoteNumber) { this.creditNoteNumber = creditNoteNumber; }
    public LocalDateTime getCreditNoteDate() { return creditNoteDate; }
    public void setCreditNoteDate(LocalDateTime creditNoteDate) { this.creditNoteDate = creditNoteDate; }
    public Sale getOriginalSale() { return originalSale; }
    public void setOriginalSale(Sale originalSale) { this.originalSale = originalSale; }
    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer customer) { this.customer = customer; }
    public CreditNoteStatus getStatus() { return status; }
    public void setStatus(CreditNoteStatus status) { this.status = status; }
    public String getReasonCode() { return reasonCode; }
    public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
    public BigDecimal getTaxTotal() { return taxTotal; }
    public void setTaxTotal(BigDecimal taxTotal) { this.taxTotal = taxTotal; }
    public BigDecimal getGrandTotal() { return grandTotal; }
    public void setGrandTotal(BigDecimal grandTotal) { this.grandTotal = grandTotal; }
    /**
     * The collection is the inverse side of the mapping, so each CreditNoteItem must also have its
     * creditNote set; adding an item here alone saves it through the cascade with an empty
     * credit_note_id.
     */
    public List<CreditNoteItem> getItems() { return items; }
    public void setItems(List<CreditNoteItem> items) { this.items = items; }
    public User getRequestedBy() { return requestedBy; }
    public void setRequestedBy(User requestedBy) { this.requestedBy = requestedBy; }
    public User getApprovedBy() { return approvedBy; }
    public void setApprovedBy(User approvedBy) { this.approvedBy = approvedBy; }
    public LocalDateTime getApprovedAt() { return approvedAt; }
    public void setApprovedAt(LocalDateTime approvedAt) { this.approvedAt = approvedAt; }
    public EfrisSyncStatus getEfrisSyncStatus() { return efrisSyncStatus; }
    public void setEfrisSyncStatus(EfrisSyncStatus efrisSyncStatus) { this.efrisSyncStatus = efrisSyncStatus; }
    public String getEfrisSyncMessage() { return efrisSyncMessage; }
    public void setEfrisSyncMessage(String efrisSyncMessage) { this.efrisSyncMessage = efrisSyncMessage; }
    public String getEfrisReferenceNo() { return efrisReferenceNo; }
    public void setEfrisReferenceNo(String efrisReferenceNo) { this.efrisReferenceNo = efrisReferenceNo; }
    public String getEfrisCreditNoteNo() { return efrisCreditNoteNo; }
    public void setEfrisCreditNoteNo(String efrisCreditNoteNo) { this.efrisCreditNoteNo = efrisCreditNoteNo; }
}
