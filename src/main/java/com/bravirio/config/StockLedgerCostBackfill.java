package com.bravirio.config;

import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fills {@code unit_cost} on {@code STOCK_OUT} ledger rows that have none, so
 * they count towards COGS tracking.
 * <p>
 * Each backfilled entry is stamped with the product's <b>current</b> cost price,
 * provided it is positive. This is idempotent — once {@code unit_cost} is
 * non-null a row is skipped on every subsequent boot.
 * <p>
 * Order 10 places this after DataSeeder (order 1) among the startup runners.
 */
@Component
@Order(10)
public class StockLedgerCostBackfill implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(StockLedgerCostBackfill.class);

    private final StockLedgerRepository stockLedgerRepository;

    public StockLedgerCostBackfill(StockLedgerRepository stockLedgerRepository) {
        this.stockLedgerRepository = stockLedgerRepository;
    }

    /**
     * All saves share one transaction, so a failure rolls back the whole backfill and it is
     * retried on the next boot.
     */
    @Override
    @Transactional
    public void run(String... args) {
        List<StockLedger> unfilled =
                stockLedgerRepository.findByMovementTypeAndUnitCostIsNull(StockMovementType.STOCK_OUT);
        if (unfilled.isEmpty()) {
            return;
        }

        int count = 0;
        for (StockLedger entry : unfilled) {
            // A null or zero cost leaves the row unfilled, so it is retried on each later boot
            // once a positive cost exists.
            BigDecimal cost = entry.getProduct().getCostPrice();
            if (cost != null && cost.signum() > 0) {
                // Uses today's cost, not the cost at the time of the movement, so historical COGS
                // reflects later price changes.
                entry.setUnitCost(cost);
                stockLedgerRepository.save(entry);
                count++;
            }
        }
        if (count > 0) {
            log.info("Backfilled unitCost on {} STOCK_OUT ledger entries for COGS tracking.", count);
        }
    }
}
