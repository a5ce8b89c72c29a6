package com.bravirio.service;

import com.bravirio.entity.Product;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;

/**
 * Stock on hand is derived from {@code stock_ledger}, never from a
 * stored total.
 */
@Service
public class StockService {

    private final StockLedgerRepository stockLedgerRepository;

    public StockService(StockLedgerRepository stockLedgerRepository) {
        this.stockLedgerRepository = stockLedgerRepository;
    }

    /** Only as current as the ledger entries already saved. */
    public BigDecimal currentStock(Product product) {
        return stockLedgerRepository.currentBalance(product);
    }
}
