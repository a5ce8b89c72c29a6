/*
 * Records stock purchases in one transaction. save sums the line items, stores the purchase,
 * numbers it from its generated id, writes one STOCK_IN ledger entry per line with the running
 * stock balance, and then syncs the purchase to EFRIS. Reads return purchases newest first or by
 * id, and resync repeats the EFRIS step for a stored purchase.
 */
package com.bravirio.service;

import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.service.efris.EfrisStockInSyncService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PurchaseService {

    private final PurchaseRepository      purchaseRepository;
    private final StockLedgerRepository   stockLedgerRepository;
    private final StockService            stockService;
    private final EfrisStockInSyncService efrisStockInSyncService;

    public PurchaseService(PurchaseRepository purchaseRepository,
                            StockLedgerRepository stockLedgerRepository,
                            StockService stockService,
                            EfrisStockInSyncService efrisStockInSyncService) {
        this.purchaseRepository      = purchaseRepository;
        this.stockLedgerRepository   = stockLedgerRepository;
        this.stockService            = stockService;
        this.efrisStockInSyncService = efrisStockInSyncService;
    }

    public List<Purchase> findAll() {
        // Newest first by creation time.
        return purchaseRepository.findAllByOrderByCreatedAtDesc();
    }

    public Purchase findById(Long id) {
        return purchaseRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Purchase not found: " + id));
    }

    // --- Write path --------------------------------------------------------

    @Transactional
    public Purchase save(Purchase purchase) {
        // Each item gets its back-reference to the purchase before saving, and the total is the
        // sum of the line totals; an empty item list gives a total of zero.
        BigDecimal total = BigDecimal.ZERO;
        for (PurchaseItem item : purchase.getItems()) {
            item.setPurchase(purchase);
            total = total.add(item.getLineTotal());
        }
        purchase.setTotalAmount(total);

        // Saved first because the purchase number needs the generated id.
        Purchase saved = purchaseRepository.save(purchase);
        // The number comes from the generated id, so id 42 gives "PO-00042" and no two purchases
        // share one. Past 99999 the number grows beyond 5 digits.
        saved.setPurchaseNumber(generateNumber(saved.getId()));

        // Post a STOCK_IN ledger entry for every line item received
        for (PurchaseItem item : saved.getItems()) {
            // Each ledger entry references the saved purchase's id.
            postLedgerEntry(item, saved);
        }

        // This runs inside the transaction, so an unchecked exception from the EFRIS sync rolls
        // back the purchase and its ledger entries.
        efrisStockInSyncService.sync(saved);
        return saved;
    }

    public void resync(Long id) {
        efrisStockInSyncService.sync(findById(id));
    }

    // --- Helpers -----------------------------------------------------------

    private void postLedgerEntry(PurchaseItem item, Purchase purchase) {
        Product product = item.getProduct();
        // The balance after the movement is current stock plus the received quantity; for example,
        // 10 on hand and 5 received gives 15.
        BigDecimal newBalance = stockService.currentStock(product).add(item.getQuantity());

        StockLedger ledger = new StockLedger();
        ledger.setProduct(product);
        ledger.setMovementType(StockMovementType.STOCK_IN);
        ledger.setQuantity(item.getQuantity());
        ledger.setBalanceAfter(newBalance);
        // The type "PURCHASE" together with the purchase id lets a ledger row be traced back to
        // the purchase that caused it.
        ledger.setReferenceType("PURCHASE");
        ledger.setReferenceId(purchase.getId());
        ledger.setUnitCost(item.getUnitCost());
        ledger.setCreatedAt(LocalDateTime.now());
        stockLedgerRepository.save(ledger);
    }

    private String generateNumber(Long purchaseId) {
        return String.format("PO-%05d", purchaseId);
    }
}
