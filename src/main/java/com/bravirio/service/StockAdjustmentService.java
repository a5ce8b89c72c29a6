package com.bravirio.service;

import com.bravirio.entity.AdjustmentDirection;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockAdjustment;
import com.bravirio.entity.StockAdjustmentItem;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.StockAdjustmentRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.service.efris.EfrisStockAdjustmentSyncService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StockAdjustmentService {

    private final StockAdjustmentRepository stockAdjustmentRepository;
    private final StockLedgerRepository stockLedgerRepository;
    private final StockService stockService;
    private final EfrisStockAdjustmentSyncService efrisStockAdjustmentSyncService;

    public StockAdjustmentService(StockAdjustmentRepository stockAdjustmentRepository,
                                    StockLedgerRepository stockLedgerRepository, StockService stockService,
                                    EfrisStockAdjustmentSyncService efrisStockAdjustmentSyncService) {
        this.stockAdjustmentRepository = stockAdjustmentRepository;
        this.stockLedgerRepository = stockLedgerRepository;
        this.stockService = stockService;
        this.efrisStockAdjustmentSyncService = efrisStockAdjustmentSyncService;
    }

    public List<StockAdjustment> findAll() {
        return stockAdjustmentRepository.findAllByOrderByCreatedAtDesc();
    }

    public StockAdjustment findById(Long id) {
        return stockAdjustmentRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Stock adjustment not found: " + id));
    }

    @Transactional
    public StockAdjustment save(StockAdjustment adjustment) {
        for (StockAdjustmentItem item : adjustment.getItems()) {
            item.setAdjustment(adjustment);
        }

        // Saved before posting ledger entries so the generated id exists for each entry's
        // referenceId.
        StockAdjustment saved = stockAdjustmentRepository.save(adjustment);
        // The number is assigned once here; update() never calls this, so an edited adjustment
        // keeps its original number.
        saved.setAdjustmentNumber(generateNumber(saved.getId()));

        // Each entry reads currentStock after the previous one was saved, so two items for the
        // same product chain their balances: stock 10, items +3 and +2 give balances 13 then 15.
        for (StockAdjustmentItem item : saved.getItems()) {
            postLedgerEntry(item, saved);
        }

        // Runs after the ledger entries above have been posted.
        efrisStockAdjustmentSyncService.sync(saved);

        return saved;
    }

    /**
     * Sends an existing adjustment to EFRIS again. Unlike
     * {@link #update(Long, StockAdjustment)}, this doesn't touch the
     * ledger; it just looks up the adjustment and hands it to
     * {@link EfrisStockAdjustmentSyncService#sync} again.
     */
    public void resync(Long id) {
        efrisStockAdjustmentSyncService.sync(findById(id));
    }

    /**
     * Saves edits to an existing adjustment. Only allowed while the
     * adjustment hasn't been synced to EFRIS yet.
     *
     * The old ledger entries for this adjustment are removed and new
     * ones posted, then the balances of the affected products' ledgers
     * are recalculated.
     */
    @Transactional
    public StockAdjustment update(Long id, StockAdjustment formData) {
        StockAdjustment existing = findById(id);
        if (existing.getEfrisSyncStatus() == EfrisSyncStatus.SYNCED) {
            throw new IllegalStateException("Cannot edit an adjustment already sent to EFRIS: " + id);
        }

        // Entries are matched by reference type "ADJUSTMENT" and this id, the same pair
        // postLedgerEntry writes.
        List<StockLedger> oldEntries = stockLedgerRepository.findByReferenceTypeAndReferenceId("ADJUSTMENT", id);
        // Products of the old entries also need their balances recalculated.
        Set<Product> affectedProducts = new HashSet<>();
        for (StockLedger entry : oldEntries) {
            affectedProducts.add(entry.getProduct());
        }
        // Deleting before posting the new entries lets currentStock in postLedgerEntry see stock
        // without this adjustment's old effect.
        stockLedgerRepository.deleteAll(oldEntries);

        existing.setDirection(formData.getDirection());
        existing.setReason(formData.getReason());
        existing.setAdjustmentDate(formData.getAdjustmentDate());

        // Items from the form replace the old ones; clearing the id makes each one be stored as a
        // new row.
        existing.getItems().clear();
        for (StockAdjustmentItem item : formData.getItems()) {
            item.setId(null);
            item.setAdjustment(existing);
            existing.getItems().add(item);
            affectedProducts.add(item.getProduct());
        }
        // Reset sync status — the edited adjustment is a fresh attempt.
        existing.setEfrisSyncStatus(EfrisSyncStatus.NOT_SYNCED);
        existing.setEfrisSyncMessage(null);

        StockAdjustment saved = stockAdjustmentRepository.save(existing);

        for (StockAdjustmentItem item : saved.getItems()) {
            postLedgerEntry(item, saved);
        }
        // Balances of entries posted after the deleted ones still include the old effect, so each
        // affected product's running balance is rebuilt from its first entry.
        for (Product product : affectedProducts) {
            recalculateBalances(product);
        }

        efrisStockAdjustmentSyncService.sync(saved);
        return saved;
    }

    /** Current stock of {@code product} with the effect of {@code existing} taken out. */
    public BigDecimal baselineStock(Product product, StockAdjustment existing) {
        BigDecimal oldEffect = BigDecimal.ZERO;
        for (StockAdjustmentItem item : existing.getItems()) {
            // Blank rows added for the edit form have no product yet.
            if (item.getProduct() != null && item.getProduct().getId().equals(product.getId())) {
                // A DECREASE counts as negative, matching the sign postLedgerEntry stores.
                BigDecimal signed = existing.getDirection() == AdjustmentDirection.DECREASE
                        ? item.getQuantity().negate()
                        : item.getQuantity();
                oldEffect = oldEffect.add(signed);
            }
        }
        // With stock 50 and an old DECREASE of 5, the old effect is -5 and the baseline is 55.
        return stockService.currentStock(product).subtract(oldEffect);
    }

    /** Rewrites the running balance of every ledger entry of {@code product}, in order. */
    private void recalculateBalances(Product product) {
        // Ties on createdAt are broken by id so the order is stable between runs.
        List<StockLedger> entries = stockLedgerRepository.findByProductOrderByCreatedAtAscIdAsc(product);
        // Starts from zero, so the result is only right if every movement for the product is in
        // the ledger.
        BigDecimal running = BigDecimal.ZERO;
        for (StockLedger entry : entries) {
            running = running.add(entry.getQuantity());
            entry.setBalanceAfter(running);
        }
        stockLedgerRepository.saveAll(entries);
    }

    private void postLedgerEntry(StockAdjustmentItem item, StockAdjustment adjustment) {
        Product product = item.getProduct();
        // The ledger stores signed quantities, so summing them gives stock on hand.
        BigDecimal signedQuantity = adjustment.getDirection() == AdjustmentDirection.DECREASE
                ? item.getQuantity().negate()
                : item.getQuantity();

        // The balance is computed from the ledger as it stands now, before this entry is saved.
        BigDecimal newBalance = stockService.currentStock(product).add(signedQuantity);

        StockLedger ledger = new StockLedger();
        ledger.setProduct(product);
        ledger.setMovementType(StockMovementType.ADJUSTMENT);
        ledger.setQuantity(signedQuantity);
        ledger.setBalanceAfter(newBalance);
        ledger.setReferenceType("ADJUSTMENT");
        ledger.setReferenceId(adjustment.getId());
        ledger.setNotes(adjustment.getReason());
        ledger.setCreatedAt(LocalDateTime.now());

        stockLedgerRepository.save(ledger);
    }

    private String generateNumber(Long adjustmentId) {
        // Derived from the generated id, which no other adjustment has: id 42 gives ADJ-00042;
        // past 99999 the number simply grows wider.
        return String.format("ADJ-%05d", adjustmentId);
    }
}
