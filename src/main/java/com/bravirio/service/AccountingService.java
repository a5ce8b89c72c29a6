/*
 * Builds accounting figures on demand by adding up repository aggregates: a balance per cash
 * account, a profit and loss statement for a date range, and a simplified balance sheet.
 * getBalanceSheet calls getAccountBalance for every active account, so both figures use the same
 * rule of opening balance plus posted entries. Each report is returned as a holder object with
 * final fields, and every derived field is worked out before the constructor runs. Between calls
 * the service keeps nothing except its injected repositories.
 */
package com.bravirio.service;

import com.bravirio.entity.CashAccount;
import com.bravirio.entity.Customer;
import com.bravirio.entity.ExpenseCategory;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.CashAccountEntryRepository;
import com.bravirio.repository.CashAccountRepository;
import com.bravirio.repository.CreditPaymentRepository;
import com.bravirio.repository.CustomerRepository;
import com.bravirio.repository.ExpenseRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Computes the core accounting reports: cash account balances (each derived from its own
 * {@link CashAccount} and its transactions), profit and loss, and a balance sheet.
 *
 * <p>All figures are derived on demand rather than stored, so they always reflect the current
 * transaction data.
 */
@Service
public class AccountingService {

    /**
     * Holder for one profit and loss result. The constructor takes expensesByCategory before
     * netProfit, which is not the order the fields are declared in, so callers must follow the
     * parameter list.
     */
    public static class ProfitAndLoss {
        public final LocalDate from;
        public final LocalDate to;
        public final BigDecimal revenue;
        public final BigDecimal cogs;            // cost of goods sold
        public final BigDecimal grossProfit;     // revenue - cogs
        public final BigDecimal expenses;
        public final BigDecimal netProfit;
        /**
         * Lists only categories whose total is above zero, in the order ExpenseCategory declares
         * them because the map is a LinkedHashMap. It is empty when no category has a positive
         * total.
         */
        public final Map<ExpenseCategory, BigDecimal> expensesByCategory;

        ProfitAndLoss(LocalDate from, LocalDate to, BigDecimal revenue, BigDecimal cogs,
                      BigDecimal grossProfit, BigDecimal expenses,
                      Map<ExpenseCategory, BigDecimal> expensesByCategory, BigDecimal netProfit) {
            this.from = from;
            this.to = to;
            this.revenue = revenue;
            this.cogs = cogs;
            this.grossProfit = grossProfit;
            this.expenses = expenses;
            this.expensesByCategory = expensesByCategory;
            this.netProfit = netProfit;
        }
    }

    /**
     * Holder filled by getBalanceSheet, where totalAssets is cashAndBank + stockValue + debtors
     * and netAssets is totalAssets - totalLiabilities.
     */
    public static class BalanceSheet {
        public final BigDecimal cashAndBank;
        public final BigDecimal stockValue;
        public final BigDecimal debtors;
        public final BigDecimal totalAssets;
        public final BigDecimal creditors;
        public final BigDecimal totalLiabilities;
        public final BigDecimal netAssets;

        BalanceSheet(BigDecimal cashAndBank, BigDecimal stockValue, BigDecimal debtors,
                     BigDecimal totalAssets, BigDecimal creditors, BigDecimal totalLiabilities,
                     BigDecimal netAssets) {
            this.cashAndBank = cashAndBank;
            this.stockValue = stockValue;
            this.debtors = debtors;
            this.totalAssets = totalAssets;
            this.creditors = creditors;
            this.totalLiabilities = totalLiabilities;
            this.netAssets = netAssets;
        }
    }

    private final SaleRepository saleRepository;
    private final ExpenseRepository expenseRepository;
    private final StockLedgerRepository stockLedgerRepository;
    private final PurchaseRepository purchaseRepository;
    private final CustomerRepository customerRepository;
    private final ProductRepository productRepository;
    private final CashAccountRepository cashAccountRepository;
    private final CashAccountEntryRepository cashAccountEntryRepository;
    private final CreditPaymentRepository creditPaymentRepository;

    public AccountingService(SaleRepository saleRepository,
                             ExpenseRepository expenseRepository,
                             StockLedgerRepository stockLedgerRepository,
                             PurchaseRepository purchaseRepository,
                             CustomerRepository customerRepository,
                             ProductRepository productRepository,
                             CashAccountRepository cashAccountRepository,
                             CashAccountEntryRepository cashAccountEntryRepository,
                             CreditPaymentRepository creditPaymentRepository) {
        this.saleRepository = saleRepository;
        this.expenseRepository = expenseRepository;
        this.stockLedgerRepository = stockLedgerRepository;
        this.purchaseRepository = purchaseRepository;
        this.customerRepository = customerRepository;
        this.productRepository = productRepository;
        this.cashAccountRepository = cashAccountRepository;
        this.cashAccountEntryRepository = cashAccountEntryRepository;
        this.creditPaymentRepository = creditPaymentRepository;
    }

    // ---------- Cash accounts ----------

    /**
     * Current balance of an account: its opening balance plus the net of all entries posted
     * to it.
     */
    public BigDecimal getAccountBalance(CashAccount account) {
        // sumByAccount must return a number rather than null, or add throws NullPointerException.
        // For example, an opening balance of 1,000 with entries of +500 and -200 gives 1,300.
        return account.getOpeningBalance().add(cashAccountEntryRepository.sumByAccount(account));
    }

    // ---------- Profit & Loss ----------

    /**
     * Sales and cost of goods sold are aggregated over a half-open interval ({@code from}
     * inclusive, the day after {@code to} exclusive), so sales dated on {@code to} are included.
     */
    public ProfitAndLoss getProfitAndLoss(LocalDate from, LocalDate to) {
        LocalDateTime fromDt = from.atStartOfDay();
        // The end bound moves to the next midnight, so a single-day report for day d covers d
        // 00:00 up to, but not including, d+1 00:00.
        LocalDateTime toDt = to.plusDays(1).atStartOfDay();

        BigDecimal revenue = saleRepository.sumRevenueBetween(fromDt, toDt);
        // Sales post STOCK_OUT rows with negative quantities, so their sum is turned positive.
        BigDecimal cogs = stockLedgerRepository.sumCogs(StockMovementType.STOCK_OUT, fromDt, toDt).negate();
        // Expenses are filtered by the plain LocalDate bounds rather than the datetime window used
        // for sales.
        BigDecimal expenses = expenseRepository.sumBetween(from, to);

        Map<ExpenseCategory, BigDecimal> expensesByCategory = new LinkedHashMap<>();
        // This runs one repository query per category. Categories with a zero or negative total
        // are left out of the breakdown.
        for (ExpenseCategory cat : ExpenseCategory.values()) {
            BigDecimal catTotal = expenseRepository.sumByCategory(cat, from, to);
            if (catTotal.signum() > 0) {
                expensesByCategory.put(cat, catTotal);
            }
        }

        // For example, revenue of 10,000, cogs of 6,000 and expenses of 1,500 give a gross profit
        // of 4,000 and a net profit of 2,500.
        BigDecimal grossProfit = revenue.subtract(cogs);
        BigDecimal netProfit = grossProfit.subtract(expenses);

        return new ProfitAndLoss(from, to, revenue, cogs, grossProfit, expenses, expensesByCategory, netProfit);
    }

    // ---------- Balance sheet ----------

    /**
     * A simplified balance sheet. Assets: balances of all active cash accounts + stock on hand
     * (valued at each product's current cost price) + customer debtors. Liabilities: supplier
     * creditors (unpaid purchases). What remains after liabilities is net assets.
     */
    @Transactional(readOnly = true)
    public BalanceSheet getBalanceSheet() {
        BigDecimal cashAndBank = BigDecimal.ZERO;
        // Only active accounts are counted, so balances held in inactive accounts do not appear in
        // cashAndBank.
        for (CashAccount acc : cashAccountRepository.findByActiveTrueOrderByNameAsc()) {
            cashAndBank = cashAndBank.add(getAccountBalance(acc));
        }

        BigDecimal stockValue = BigDecimal.ZERO;
        for (Product p : productRepository.findAll()) {
            // Services and products with no cost price are skipped. A product with zero or
            // negative stock adds nothing. For example, 12 units at a cost price of 2.50 add
            // 30.00.
            if (p.isService() || p.getCostPrice() == null) continue;
            BigDecimal stock = stockLedgerRepository.currentBalance(p);
            if (stock.signum() > 0) {
                stockValue = stockValue.add(stock.multiply(p.getCostPrice()));
            }
        }

        BigDecimal debtors = BigDecimal.ZERO;
        for (Customer c : customerRepository.findAll()) {
            // Only positive customer balances count as debtors. Negative balances are not
            // subtracted from the total, and null balances are skipped.
            if (c.getBalance() != null && c.getBalance().signum() > 0) {
                debtors = debtors.add(c.getBalance());
            }
        }

        BigDecimal totalAssets = cashAndBank.add(stockValue).add(debtors);

        // Unpaid purchases are the only liability counted, so totalLiabilities is always equal to
        // creditors.
        BigDecimal creditors = purchaseRepository.sumUnpaid();
        BigDecimal totalLiabilities = creditors;

        BigDecimal netAssets = totalAssets.subtract(totalLiabilities);

        return new BalanceSheet(cashAndBank, stockValue, debtors, totalAssets,
                creditors, totalLiabilities, netAssets);
    }
}
