package com.bravirio.service;

import com.bravirio.entity.Customer;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.SaleStatus;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.service.efris.EfrisInvoiceSyncService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaleService {

    // Standard 18 % VAT: taxable amount = price / 1.18, tax = price - taxable
    private static final BigDecimal STANDARD_TAX_DIVISOR = new BigDecimal("1.18");

    private final SaleRepository saleRepository;
    private final StockLedgerRepository stockLedgerRepository;
    private final StockService stockService;
    private final CustomerService customerService;
    private final EfrisInvoiceSyncService efrisInvoiceSyncService;

    public SaleService(SaleRepository saleRepository,
                       StockLedgerRepository stockLedgerRepository,
                       StockService stockService,
                       CustomerService customerService,
                       EfrisInvoiceSyncService efrisInvoiceSyncService) {
        this.saleRepository = saleRepository;
        this.stockLedgerRepository = stockLedgerRepository;
        this.stockService = stockService;
        this.customerService = customerService;
        this.efrisInvoiceSyncService = efrisInvoiceSyncService;
    }

    public List<Sale> findAll() {
        return saleRepository.findAllByOrderBySaleDateDesc();
    }

    public Sale findById(Long id) {
        return saleRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + id));
    }

    /**
     * Finalise a POS checkout.  Items arrive with unit prices VAT-inclusive.
     * All monetary totals are therefore:
     *
     *   lineTotal  = unitPrice × qty          (what the customer pays)
     *   netAmount  = lineTotal / 1.18         (taxable base)
     *   taxAmount  = lineTotal − netAmount    (VAT portion)
     *
     *   grandTotal = Σ lineTotal
     *   taxTotal   = Σ taxAmount
     *   subtotal   = grandTotal - taxTotal
     */
    @Transactional
    public Sale checkout(Sale sale) {
        // Stock is checked before anything is saved, so a shortage throws before any write.
        validateStockAvailability(sale);
        Sale saved = finalizeSale(sale);
        saved.setInvoiceNumber(generateInvoiceNumber(saved.getId()));

        // ── EFRIS fiscalization ───────────────────────────────────────────────
        efrisInvoiceSyncService.sync(saved);

        return saved;
    }

    /** Rejects the sale if any non-service item exceeds the available stock. */
    private void validateStockAvailability(Sale sale) {
        Map<Long, BigDecimal> requested = new HashMap<>();
        for (SaleItem item : sale.getItems()) {
            Product product = item.getProduct();
            if (product.isService()) {
                continue;
            }
            BigDecimal available = stockService.currentStock(product);
            // An item can use up the stock exactly; only a negative result is rejected. Lines of
            // one product (e.g. with different modifiers) are added together.
            BigDecimal quantity = requested.merge(product.getId(), item.getQuantity(), BigDecimal::add);
            if (available.subtract(quantity).compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("Not enough stock for \"" + product.getName() + "\" - only "
                        + available.stripTrailingZeros().toPlainString() + " available.");
            }
        }
    }

    /**
     * Record a sale that has already been validated by the EFRIS server.
     * No external tax call is made; the EFRIS-assigned invoice number is
     * expected to be set on the sale object by the caller.
     */
    @Transactional
    public Sale recordPreInvoicedSale(Sale sale) {
        return finalizeSale(sale);
    }

    private Sale finalizeSale(Sale sale) {
        // Sale date and status are set here, overwriting anything the caller sent.
        sale.setSaleDate(LocalDateTime.now());
        sale.setStatus(SaleStatus.COMPLETED);

        if (sale.getCustomer() == null) {
            sale.setCustomer(customerService.findWalkIn());
        }

        // ── Calculate totals (prices are VAT-inclusive) ───────────────────────
        BigDecimal subtotal     = BigDecimal.ZERO;
        BigDecimal taxTotal     = BigDecimal.ZERO;
        BigDecimal grandTotal   = BigDecimal.ZERO;

        for (SaleItem item : sale.getItems()) {
            item.setSale(sale);
            // Snapshot the product's tax rate at the time of sale
            item.setTaxRate(item.getProduct().getTaxRate());

            // Line total = what the customer pays (price × qty)
            BigDecimal lineTotal = item.getUnitPrice()
                    .multiply(item.getQuantity())
                    .setScale(2, RoundingMode.HALF_UP);

            // Split out VAT (18 % inclusive → net = total / 1.18)
            BigDecimal netAmount;
            BigDecimal taxAmount;
            if (item.getTaxRate() == TaxRate.STANDARD) {
                // Example: line 118.00 gives net 100.00 and tax 18.00; 10.00 gives net 8.47 and
                // tax 1.53. Tax is the remainder, so net plus tax always equals the line total.
                netAmount  = lineTotal.divide(STANDARD_TAX_DIVISOR, 2, RoundingMode.HALF_UP);
                taxAmount  = lineTotal.subtract(netAmount);
            } else {
                // Non-standard rates — no tax
                netAmount  = lineTotal;
                taxAmount  = BigDecimal.ZERO;
            }

            item.setLineTotal(lineTotal);
            item.setTaxAmount(taxAmount);
            item.setDiscount(BigDecimal.ZERO);

            subtotal = subtotal.add(netAmount);
            taxTotal = taxTotal.add(taxAmount);
            grandTotal = grandTotal.add(lineTotal);
        }

        sale.setSubtotal(subtotal);
        sale.setTaxTotal(taxTotal);
        sale.setDiscountTotal(BigDecimal.ZERO);
        sale.setGrandTotal(grandTotal);

        // Change is never negative; an underpayment shows as zero change.
        BigDecimal change = sale.getAmountPaid().subtract(grandTotal);
        sale.setChangeDue(change.compareTo(BigDecimal.ZERO) > 0 ? change : BigDecimal.ZERO);

        // ── Credit balance ────────────────────────────────────────────────────
        if (sale.getPaymentMethod() == PaymentMethod.CREDIT) {
            // Only a credit sale that is underpaid adds the shortfall to the customer's balance;
            // overpayment leaves the balance alone.
            BigDecimal owed = grandTotal.subtract(sale.getAmountPaid());
            if (owed.compareTo(BigDecimal.ZERO) > 0) {
                Customer customer = sale.getCustomer();
                customer.setBalance(customer.getBalance().add(owed));
                customerService.save(customer);
            }
        }

        // The sale is saved before ledger rows so saved.getId() exists for their reference id.
        Sale saved = saleRepository.save(sale);

        // ── Stock ledger deductions ───────────────────────────────────────────
        for (SaleItem item : saved.getItems()) {
            postLedgerEntry(item, saved);
        }

        return saved;
    }

    /** Manual re-sync for a single sale. */
    public void resync(Long id) {
        efrisInvoiceSyncService.sync(findById(id));
    }

    private void postLedgerEntry(SaleItem item, Sale sale) {
        Product product = item.getProduct();
        if (product.isService()) {
            return;
        }
        // Balance is read again for each item, so several lines of one product each subtract from
        // the running total, provided currentStock sees the earlier rows.
        BigDecimal newBalance = stockService.currentStock(product).subtract(item.getQuantity());

        StockLedger ledger = new StockLedger();
        ledger.setProduct(product);
        ledger.setMovementType(StockMovementType.STOCK_OUT);
        ledger.setQuantity(item.getQuantity().negate());
        ledger.setUnitCost(product.getCostPrice());
        ledger.setBalanceAfter(newBalance);
        ledger.setReferenceType("SALE");
        ledger.setReferenceId(sale.getId());
        ledger.setCreatedAt(LocalDateTime.now());
        stockLedgerRepository.save(ledger);
    }

    private String generateInvoiceNumber(Long saleId) {
        // Number is the sale's generated id, padded to five digits, e.g. id 42 gives "INV-00042".
        // No other sale has that id, even one saved at the same time or after a row was deleted.
        return String.format("INV-%05d", saleId);
    }
}
