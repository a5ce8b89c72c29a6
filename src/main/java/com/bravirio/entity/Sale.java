/*
 * Maps a finished till transaction to the sales table. It stores the header totals, the payment
 * details, the customer, the cashier and the fiscal identifiers returned after EFRIS sync. Its
 * lines are saved through the cascade on the items list, and each line must point back to this
 * sale. All money columns are stored values that this class neither computes nor checks against
 * the lines.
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

/** A completed till transaction with its lines, totals, payment and EFRIS fiscal details. */
@Entity
@Table(name = "sales")
public class Sale {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so reusing an invoice number makes the insert fail.
     */
    @Column(name = "invoice_number", unique = true, length = 50)
    private String invoiceNumber;

    /**
     * Has no default, unlike the createdAt fields of other entities, so it stays null unless set.
     */
    @Column(name = "sale_date")
    private LocalDateTime saleDate;

    /**
     * New sales start as COMPLETED. The value is stored by constant name, so renaming a constant
     * affects rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private SaleStatus status = SaleStatus.COMPLETED;

    /**
     * Nullable, so a sale may be saved without a payment method.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method", length = 20)
    private PaymentMethod paymentMethod;

    /**
     * Like every money column here, it has scale 2 and up to 12 integer digits. A value with more
     * decimals is handled by the database's own rounding or rejection.
     */
    @Column(name = "amount_paid", precision = 14, scale = 2)
    private BigDecimal amountPaid;

    @Column(precision = 14, scale = 2)
    private BigDecimal subtotal;

    @Column(name = "tax_total", precision = 14, scale = 2)
    private BigDecimal taxTotal;

    @Column(name = "discount_total", precision = 14, scale = 2)
    private BigDecimal discountTotal;

    /**
     * Stored independently of subtotal, taxTotal and discountTotal; no check here ties them
     * together.
     */
    @Column(name = "grand_total", precision = 14, scale = 2)
    private BigDecimal grandTotal;

    /**
     * A stored figure; this class does not derive it from amountPaid and grandTotal.
     */
    @Column(name = "change_due", precision = 14, scale = 2)
    private BigDecimal changeDue;

    /**
     * Free text, not a link to another table.
     */
    @Column(name = "mobile_operator_name", length = 100)
    private String mobileOperatorName;

    /** Lines are saved and removed together with the sale. */
    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<SaleItem> items = new ArrayList<>();

    /**
     * Nullable, so walk-in sales can be saved with no customer.
     */
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * Links to the User who rang up the sale, written as cashier_id.
     */
    @ManyToOne
    @JoinColumn(name = "cashier_id")
    private User cashier;

    /**
     * New sales start as NOT_SYNCED.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "efris_sync_status", nullable = false, length = 20)
    private EfrisSyncStatus efrisSyncStatus = EfrisSyncStatus.NOT_SYNCED;

    /**
     * Up to 1000 characters, so a longer message fails on insert or update.
     */
    @Column(name = "efris_sync_message", length = 1000)
    private String efrisSyncMessage;

    /**
     * The four fiscal fields from here on stay null until sync fills them.
     */
    @Column(name = "efris_invoice_no", length = 50)
    private String efrisInvoiceNo;

    @Column(name = "efris_invoice_id", length = 50)
    private String efrisInvoiceId;

    @Column(name = "efris_antifake_code", length = 50)
    private String efrisAntifakeCode;

    /**
     * Wider than the other fiscal fields to fit a QR payload of up to 1000 characters.
     */
    @Column(name = "efris_qr_code", length = 1000)
    private String efrisQrCode;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
    public LocalDateTime getSaleDate() { return saleDate; }
    public void setSaleDate(LocalDateTime saleDate) { this.saleDate = saleDate; }
    public SaleStatus getStatus() { return status; }
    public void setStatus(SaleStatus status) { this.status = status; }
    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethod paymentMethod) { this.paymentMethod = paymentMethod; }
    public BigDecimal getAmountPaid() { return amountPaid; }
    public void setAmountPaid(BigDecimal amountPaid) { this.amountPaid = amountPaid; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
    public BigDecimal getTaxTotal() { return taxTotal; }
    public void setTaxTotal(BigDecimal taxTotal) { this.taxTotal = taxTotal; }
    public BigDecimal getDiscountTotal() { return discountTotal; }
    public void setDiscountTotal(BigDecimal discountTotal) { this.discountTotal = discountTotal; }
    public BigDecimal getGrandTotal() { return grandTotal; }
    public void setGrandTotal(BigDecimal grandTotal) { this.grandTotal = grandTotal; }
    public BigDecimal getChangeDue() { return changeDue; }
    public void setChangeDue(BigDecimal changeDue) { this.changeDue = changeDue; }
    public String getMobileOperatorName() { return mobileOperatorName; }
    public void setMobileOperatorName(String mobileOperatorName) { this.mobileOperatorName = mobileOperatorName; }
    public List<SaleItem> getItems() { return items; }
    public void setItems(List<SaleItem> items) { this.items = items; }
    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer customer) { this.customer = customer; }
    public User getCashier() { return cashier; }
    public void setCashier(User cashier) { this.cashier = cashier; }
    public EfrisSyncStatus getEfrisSyncStatus() { return efrisSyncStatus; }
    public void setEfrisSyncStatus(EfrisSyncStatus efrisSyncStatus) { this.efrisSyncStatus = efrisSyncStatus; }
    public String getEfrisSyncMessage() { return efrisSyncMessage; }
    public void setEfrisSyncMessage(String efrisSyncMessage) { this.efrisSyncMessage = efrisSyncMessage; }
    public String getEfrisInvoiceNo() { return efrisInvoiceNo; }
    public void setEfrisInvoiceNo(String efrisInvoiceNo) { this.efrisInvoiceNo = efrisInvoiceNo; }
    public String getEfrisInvoiceId() { return efrisInvoiceId; }
    public void setEfrisInvoiceId(String efrisInvoiceId) { this.efrisInvoiceId = efrisInvoiceId; }
    public String getEfrisAntifakeCode() { return efrisAntifakeCode; }
    public void setEfrisAntifakeCode(String efrisAntifakeCode) { this.efrisAntifakeCode = efrisAntifakeCode; }
    public String getEfrisQrCode() { return efrisQrCode; }
    public void setEfrisQrCode(String efrisQrCode) { this.efrisQrCode = efrisQrCode; }
}
