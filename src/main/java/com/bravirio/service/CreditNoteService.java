package com.bravirio.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisCreditNoteQueryRequest;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteItem;
import com.bravirio.entity.CreditNoteStatus;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.entity.TaxRate;
import com.bravirio.entity.User;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.service.efris.EfrisApiClient;
import com.bravirio.service.efris.EfrisCreditNoteSyncService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and manages product returns (credit notes against an earlier sale). Returns arrive at
 * {@code PENDING_APPROVAL} and are then approved or rejected by a manager. A rejected return
 * reverses the provisional stock increase posted at creation. Only approved credit notes are
 * synced to EFRIS.
 */
@Service
public class CreditNoteService {

    /** Standard VAT rate of 18%, used to back out the tax portion of a tax-inclusive line total. */
    private static final BigDecimal STANDARD_TAX_DIVISOR = new BigDecimal("1.18");

    private final CreditNoteRepository creditNoteRepository;
    private final StockLedgerRepository stockLedgerRepository;
    private final StockService stockService;
    private final EfrisCreditNoteSyncService efrisCreditNoteSyncService;
    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final ObjectMapper objectMapper;

    public CreditNoteService(CreditNoteRepository creditNoteRepository,
                             StockLedgerRepository stockLedgerRepository,
                             StockService stockService,
                             EfrisCreditNoteSyncService efrisCreditNoteSyncService,
                             EfrisApiClient efrisApiClient,
                             BusinessProfileRepository businessProfileRepository,
                             ObjectMapper objectMapper) {
        this.creditNoteRepository = creditNoteRepository;
        this.stockLedgerRepository = stockLedgerRepository;
        this.stockService = stockService;
        this.efrisCreditNoteSyncService = efrisCreditNoteSyncService;
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.objectMapper = objectMapper;
    }

    public List<CreditNote> findAll() {
        return creditNoteRepository.findAllByOrderByCreditNoteDateDesc();
    }

    public CreditNote findById(Long id) {
        return creditNoteRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Credit note not found: " + id));
    }

    public List<CreditNote> findPendingApproval() {
        return creditNoteRepository.findByStatusOrderByCreditNoteDateDesc(CreditNoteStatus.PENDING_APPROVAL);
    }

    /**
     * How many of each product on a sale are still returnable - the sale's original quantity
     * minus whatever has already been returned on earlier (non-rejected) credit notes. Keyed by
     * product ID because a return is matched back to the original line by product, not by
     * {@link SaleItem}.
     */
    public Map<Long, BigDecimal> remainingReturnableByProduct(Sale sale) {
        // Seeded from the sale lines; the lines of one product are added together.
        Map<Long, BigDecimal> remaining = new HashMap<>();
        for (SaleItem item : sale.getItems()) {
            remaining.merge(item.getProduct().getId(), item.getQuantity(), BigDecimal::add);
        }
        // Pending and approved returns both consume the quantity, so two pending returns cannot
        // together exceed the sale. Only rejected returns free it up again.
        for (CreditNote cn : creditNoteRepository.findByOriginalSaleAndStatusNot(sale, CreditNoteStatus.REJECTED)) {
            for (CreditNoteItem item : cn.getItems()) {
                Long productId = item.getProduct().getId();
                // merge subtracts each returned quantity. Example: sold 5, returned 2 and then 1,
                // so 2 remain.
                remaining.merge(productId, item.getQuantity().negate(), BigDecimal::add);
            }
        }
        return remaining;
    }

    /**
     * Logs a return against an existing sale. Quantities must not exceed what is still returnable
     * (see {@link #remainingReturnableByProduct}); prices and tax rates are taken from the
     * original sale line so a caller cannot change them here. Saves the credit note in
     * {@code PENDING_APPROVAL} state and posts provisional {@code RETURN_IN} ledger entries
     * (see {@link #postReturnInLedgerEntry}). Nothing is sent to EFRIS yet - that only happens
     * once a manager approves the return (see {@link #approve}).
     */
    @Transactional
    public CreditNote create(CreditNote creditNote, User requestedBy) {
        Sale sale = creditNote.getOriginalSale();

        Map<Long, SaleItem> saleItemsByProduct = new HashMap<>();
        for (SaleItem item : sale.getItems()) {
            // Keyed by product, matching remainingReturnableByProduct, so a product sold on
            // several lines takes its price and tax rate from the last of them.
            saleItemsByProduct.put(item.getProduct().getId(), item);
        }
        Map<Long, BigDecimal> remaining = remainingReturnableByProduct(sale);
        Map<Long, BigDecimal> requested = new HashMap<>();

        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal grandTotal = BigDecimal.ZERO;

        for (CreditNoteItem item : creditNote.getItems()) {
            Long productId = item.getProduct().getId();
            SaleItem saleItem = saleItemsByProduct.get(productId);
            if (saleItem == null) {
                throw new IllegalArgumentException("Product \"" + item.getProduct().getName()
                        + "\" was not part of sale " + sale.getInvoiceNumber());
            }
            BigDecimal remainingQty = remaining.getOrDefault(productId, BigDecimal.ZERO);
            // Rejects missing, zero, negative or over-limit quantities before any state changes,
            // so a failed line leaves the whole note unsaved. Rows of one product are added
            // together against what remains.
            if (item.getQuantity() == null || item.getQuantity().signum() <= 0
                    || requested.merge(productId, item.getQuantity(), BigDecimal::add).compareTo(remainingQty) > 0) {
                throw new IllegalArgumentException("Return quantity for \"" + item.getProduct().getName()
                        + "\" must be greater than zero and at most " + remainingQty.toPlainString());
            }

            item.setCreditNote(creditNote);
            item.setUnitPrice(saleItem.getUnitPrice());
            item.setTaxRate(saleItem.getTaxRate());

            BigDecimal lineTotal = item.getUnitPrice().multiply(item.getQuantity())
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal netAmount = lineTotal;
            if (item.getTaxRate() == TaxRate.STANDARD) {
                // Backs out 18% VAT. Example: line 118.00 gives net 100.00 and tax 18.00. Tax is
                // the remainder, so net + tax always equals the line total.
                netAmount = lineTotal.divide(STANDARD_TAX_DIVISOR, 2, RoundingMode.HALF_UP);
                taxAmount = lineTotal.subtract(netAmount);
            }
            item.setLineTotal(lineTotal);
            item.setTaxAmount(taxAmount);

            subtotal = subtotal.add(netAmount);
            taxTotal = taxTotal.add(taxAmount);
            grandTotal = grandTotal.add(lineTotal);
        }

        creditNote.setCreditNoteDate(LocalDateTime.now());
        creditNote.setCustomer(sale.getCustomer());
        creditNote.setStatus(CreditNoteStatus.PENDING_APPROVAL);
        creditNote.setEfrisSyncStatus(EfrisSyncStatus.NOT_SYNCED);
        creditNote.setRequestedBy(requestedBy);
        creditNote.setSubtotal(subtotal);
        creditNote.setTaxTotal(taxTotal);
        creditNote.setGrandTotal(grandTotal);

        // Saved before the ledger entries are posted so each entry can reference the credit note's
        // generated ID.
        CreditNote saved = creditNoteRepository.save(creditNote);
        // Numbered from the generated id, e.g. CN-00008 for id 8, which no other note has.
        saved.setCreditNoteNumber(generateNumber(saved.getId()));

        // Provisional stock return; reversed by reject() if the return is not approved.
        for (CreditNoteItem item : saved.getItems()) {
            postReturnInLedgerEntry(item, saved);
        }

        return saved;
    }

    /**
     * Approves a pending return: transitions it to {@code APPROVED} and hands it to
     * {@link EfrisCreditNoteSyncService} for submission to EFRIS. Stock was already returned
     * provisionally at creation time ({@link #postReturnInLedgerEntry}), so no further ledger
     * entry is posted here.
     */
    @Transactional
    public CreditNote approve(Long id, User approver) {
        CreditNote creditNote = findById(id);
        // Only PENDING_APPROVAL can move on. This blocks double approval and approving a rejected
        // note, which would re-send stock reversed by reject.
        if (creditNote.getStatus() != CreditNoteStatus.PENDING_APPROVAL) {
            throw new IllegalStateException("Only pending returns can be approved: " + id);
        }
        creditNote.setStatus(CreditNoteStatus.APPROVED);
        creditNote.setApprovedBy(approver);
        creditNote.setApprovedAt(LocalDateTime.now());
        CreditNote saved = creditNoteRepository.save(creditNote);

        // Sync runs after the status change is saved, so the sync service sees an APPROVED note.
        efrisCreditNoteSyncService.sync(saved);
        return saved;
    }

    /**
     * Rejects a pending return: marks it as not sent to EFRIS and reverses the provisional stock
     * increase added at creation time, by posting an offsetting {@code RETURN_OUT} ledger entry.
     */
    @Transactional
    public CreditNote reject(Long id, User approver) {
        CreditNote creditNote = findById(id);
        // Same guard as approve. Rejecting twice would post a second RETURN_OUT and push stock
        // below its real level.
        if (creditNote.getStatus() != CreditNoteStatus.PENDING_APPROVAL) {
            throw new IllegalStateException("Only pending returns can be rejected: " + id);
        }
        creditNote.setStatus(CreditNoteStatus.REJECTED);
        creditNote.setApprovedBy(approver);
        creditNote.setApprovedAt(LocalDateTime.now());
        creditNote.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
        creditNote.setEfrisSyncMessage("Return was rejected - not sent to EFRIS.");
        CreditNote saved = creditNoteRepository.save(creditNote);

        for (CreditNoteItem item : saved.getItems()) {
            postReturnOutLedgerEntry(item, saved);
        }
        return saved;
    }

    /**
     * Retry EFRIS submission for a single approved credit note.
     */
    public void resync(Long id) {
        CreditNote creditNote = findById(id);
        // Silently does nothing for pending or rejected notes, because only approved notes are
        // sent to EFRIS.
        if (creditNote.getStatus() == CreditNoteStatus.APPROVED) {
            efrisCreditNoteSyncService.sync(creditNote);
        }
    }

    /**
     * Queries URA for the live approval status of a specific credit note — whether it was
     * approved, rejected, or still waiting. Unlike {@link #resync}/{@link EfrisCreditNoteSyncService},
     * this does not resubmit anything to EFRIS; it only checks an existing submission's outcome.
     * Returns a human-readable summary of URA's current decision.
     */
    public String queryEfrisStatus(Long id) {
        CreditNote creditNote = findById(id);
        // Reads the single business profile with ID 1; a missing or unfinished profile returns a
        // message instead of calling EFRIS.
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isSetupComplete()) {
            return "Business setup is not complete - finish Settings before querying EFRIS.";
        }

        EfrisCreditNoteQueryRequest request = new EfrisCreditNoteQueryRequest();
        request.pageNo = "1";
        request.pageSize = "10";
        request.queryType = "1";
        // Prefers the EFRIS reference number when one is stored, otherwise searches by the
        // original sale's EFRIS invoice number.
        if (creditNote.getEfrisReferenceNo() != null) {
            request.referenceNo = creditNote.getEfrisReferenceNo();
        } else {
            request.oriInvoiceNo = creditNote.getOriginalSale().getEfrisInvoiceNo();
        }

        EfrisCallResult result = efrisApiClient.queryCreditNotes(profile.getEfrisApiBaseUrl(), request);
        if (!result.isSuccess()) {
            return result.getMessage();
        }

        try {
            JsonNode root = objectMapper.readTree(result.getResponseBody());
            JsonNode records = root.path("content").path("records");
            if (!records.isArray() || records.size() <= 0) {
                return "No matching credit note records found in EFRIS.";
            }

            // Only the first returned record is read, even if the search matches several.
            JsonNode record = records.get(0);
            String approveStatus = record.path("approveStatus").asText("");
            String invoiceNo = record.path("invoiceNo").asText(null);

            if ("101".equals(approveStatus)) {
                // URA assigned (or confirmed) a credit note number - store it if not already
                // recorded, and report it so the caller can see the actual reverse-invoice number.
                if (invoiceNo != null && !invoiceNo.isEmpty()
                        && !invoiceNo.equals(creditNote.getEfrisCreditNoteNo())) {
                    creditNote.setEfrisCreditNoteNo(invoiceNo);
                    creditNoteRepository.save(creditNote);
                }
                return "Approved by URA. EFRIS credit note number: " + invoiceNo;
            }
            if ("102".equals(approveStatus)) return "Submitted to URA - awaiting approval.";
            if ("103".equals(approveStatus)) return "Rejected by URA.";
            if ("104".equals(approveStatus)) return "Voided by URA.";
            // An empty status means the record has no approveStatus field, which is treated as not
            // found.
            if (approveStatus.isEmpty()) return "No matching credit note records found in EFRIS.";
            return "URA status: " + approveStatus;
        } catch (Exception e) {
            // If the body cannot be parsed as JSON, the raw response body is returned as the
            // message.
            return result.getResponseBody();
        }
    }

    /**
     * A {@code RETURN_IN} entry recording the provisional return of stock when a return is
     * requested.
     */
    private void postReturnInLedgerEntry(CreditNoteItem item, CreditNote creditNote) {
        Product product = item.getProduct();
        // The balance-after snapshot is read from current stock before this entry is saved, so it
        // includes the returned quantity on top.
        BigDecimal newBalance = stockService.currentStock(product).add(item.getQuantity());
        StockLedger entry = new StockLedger();
        entry.setProduct(product);
        entry.setMovementType(StockMovementType.RETURN_IN);
        entry.setQuantity(item.getQuantity());
        entry.setBalanceAfter(newBalance);
        entry.setReferenceType("CREDIT_NOTE");
        entry.setReferenceId(creditNote.getId());
        entry.setCreatedAt(LocalDateTime.now());
        stockLedgerRepository.save(entry);
    }

    /**
     * An offsetting {@code RETURN_OUT} entry posted when a return is rejected, reversing the
     * provisional stock increase made by {@link #postReturnInLedgerEntry} at creation time.
     */
    private void postReturnOutLedgerEntry(CreditNoteItem item, CreditNote creditNote) {
        Product product = item.getProduct();
        BigDecimal newBalance = stockService.currentStock(product).subtract(item.getQuantity());
        StockLedger entry = new StockLedger();
        entry.setProduct(product);
        entry.setMovementType(StockMovementType.RETURN_OUT);
        // The quantity is stored negative so the ledger sum nets the earlier RETURN_IN back to
        // zero.
        entry.setQuantity(item.getQuantity().negate());
        entry.setBalanceAfter(newBalance);
        entry.setReferenceType("CREDIT_NOTE");
        entry.setReferenceId(creditNote.getId());
        entry.setNotes("Return rejected - reversing stock increase");
        entry.setCreatedAt(LocalDateTime.now());
        stockLedgerRepository.save(entry);
    }

    private String generateNumber(Long creditNoteId) {
        return "CN-" + String.format("%05d", creditNoteId);
    }

}
