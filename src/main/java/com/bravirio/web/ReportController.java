/*
 * Serves the /reports pages of a Spring MVC application. Each GET handler pulls rows from
 * ReportService or from repositories, folds them into BigDecimal and long totals with stream
 * reductions that start at zero, and puts the rows and totals into the Model before returning a
 * view name under reports/. Date-range handlers fill a missing from or to with a default window
 * ending today, and the per-year handlers treat a missing year as the current one. The EFRIS sync
 * pages share one status list across five private finder helpers, and each POST retry handler
 * calls a service resync and then redirects back to the sync page. The profit-and-loss and
 * balance-sheet handlers build their figures here from several repositories rather than from a
 * single list of report rows.
 */
package com.bravirio.web;

import com.bravirio.dto.report.CustomerReportRow;
import com.bravirio.dto.report.PaymentMethodDayRow;
import com.bravirio.dto.report.ProductSalesRow;
import com.bravirio.dto.report.SalePeriodRow;
import com.bravirio.dto.report.StockReportRow;
import com.bravirio.dto.report.UserSalesRow;
import com.bravirio.entity.CashAccount;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.ExpenseCategory;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.Sale;
import com.bravirio.entity.StockAdjustment;
import com.bravirio.repository.CashAccountEntryRepository;
import com.bravirio.repository.CashAccountRepository;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.repository.CustomerRepository;
import com.bravirio.repository.ExpenseRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.repository.SaleItemRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockAdjustmentRepository;
import com.bravirio.repository.UserRepository;
import com.bravirio.service.CreditNoteService;
import com.bravirio.service.ProductService;
import com.bravirio.service.PurchaseService;
import com.bravirio.service.ReportService;
import com.bravirio.service.SaleService;
import com.bravirio.service.StockAdjustmentService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Singleton controller, so it holds no per-request state: every handler works only on its
 * arguments, the injected collaborators and the Model it is given.
 */
@Controller
@RequestMapping("/reports")
public class ReportController {

    /**
     * Shared by all five sync-issue helpers, so adding or removing a status here changes both the
     * count on the reports index and the lists on the sync page at once. Arrays.asList gives a
     * fixed-size list, which suits a constant that is only read.
     */
    private static final List<EfrisSyncStatus> ISSUE_STATUSES =
            Arrays.asList(EfrisSyncStatus.FAILED, EfrisSyncStatus.PENDING);

    /**
     * Repositories and services injected through the single constructor; repositories serve direct
     * queries and totals, services serve the resync calls and the prepared report rows.
     */
    private final ProductRepository productRepository;
    private final ProductService productService;
    private final PurchaseRepository purchaseRepository;
    private final PurchaseService purchaseService;
    private final StockAdjustmentRepository stockAdjustmentRepository;
    private final StockAdjustmentService stockAdjustmentService;
    private final SaleRepository saleRepository;
    private final SaleService saleService;
    private final CreditNoteRepository creditNoteRepository;
    private final CreditNoteService creditNoteService;
    private final ReportService reportService;
    private final UserRepository userRepository;
    private final ExpenseRepository expenseRepository;
    private final SaleItemRepository saleItemRepository;
    private final CashAccountRepository cashAccountRepository;
    private final CashAccountEntryRepository cashAccountEntryRepository;
    private final CustomerRepository customerRepository;

    /**
     * Spring uses this sole constructor for injection, so adding a dependency means adding both a
     * field and a parameter here.
     */
    public ReportController(ProductRepository productRepository,
                            ProductService productService,
                            PurchaseRepository purchaseRepository,
                            PurchaseService purchaseService,
                            StockAdjustmentRepository stockAdjustmentRepository,
                            StockAdjustmentService stockAdjustmentService,
                            SaleRepository saleRepository,
                            SaleService saleService,
                            CreditNoteRepository creditNoteRepository,
                            CreditNoteService creditNoteService,
                            ReportService reportService,
                            UserRepository userRepository,
                            ExpenseRepository expenseRepository,
                            SaleItemRepository saleItemRepository,
                            CashAccountRepository cashAccountRepository,
                            CashAccountEntryRepository cashAccountEntryRepository,
                            CustomerRepository customerRepository) {
        this.productRepository = productRepository;
        this.productService = productService;
        this.purchaseRepository = purchaseRepository;
        this.purchaseService = purchaseService;
        this.stockAdjustmentRepository = stockAdjustmentRepository;
        this.stockAdjustmentService = stockAdjustmentService;
        this.saleRepository = saleRepository;
        this.saleService = saleService;
        this.creditNoteRepository = creditNoteRepository;
        this.creditNoteService = creditNoteService;
        this.reportService = reportService;
        this.userRepository = userRepository;
        this.expenseRepository = expenseRepository;
        this.saleItemRepository = saleItemRepository;
        this.cashAccountRepository = cashAccountRepository;
        this.cashAccountEntryRepository = cashAccountEntryRepository;
        this.customerRepository = customerRepository;
    }

    /**
     * Landing page for the reports menu; it shows only how many records across the five synced
     * entity kinds are in a FAILED or PENDING state.
     */
    @GetMapping
    public String index(Model model) {
        // Runs all five issue queries and loads every matching entity only to take each list's
        // size. For example, 2 products, 0 stock-ins, 1 adjustment, 4 sales and 0 credit notes
        // give a count of 7.
        model.addAttribute("efrisIssueCount",
                productSyncIssues().size() + stockInSyncIssues().size() + adjustmentSyncIssues().size()
                        + saleSyncIssues().size() + creditNoteSyncIssues().size());
        return "reports/index";
    }

    /**
     * Lists each kind of sync issue under its own model key, so the view can render a separate
     * table and retry button per kind.
     */
    @GetMapping("/efris-sync")
    public String efrisSync(Model model) {
        model.addAttribute("products", productSyncIssues());
        model.addAttribute("purchases", stockInSyncIssues());
        model.addAttribute("adjustments", adjustmentSyncIssues());
        model.addAttribute("sales", saleSyncIssues());
        model.addAttribute("creditNotes", creditNoteSyncIssues());
        return "reports/efris-sync";
    }

    /**
     * This route has no kind segment, unlike the other four retry routes, so the id it receives is
     * always treated as a product id.
     */
    @PostMapping("/efris-sync/{id}/retry")
    public String retryProduct(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Whatever resync does is decided by the service; this handler adds nothing around the
        // call, so an exception thrown there propagates out of the request.
        productService.resync(id);
        // A flash attribute lives through exactly one redirect, so the sync page can mark the
        // retried id once, and a refresh of that page will not show it again.
        redirectAttributes.addFlashAttribute("retriedId", id);
        // Redirecting after the POST means a browser refresh reloads the list instead of
        // resubmitting the retry.
        return "redirect:/reports/efris-sync";
    }

    @PostMapping("/efris-sync/stock-in/{id}/retry")
    public String retryStockIn(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Same pattern as the product retry, with the id looked up by the purchase service.
        purchaseService.resync(id);
        redirectAttributes.addFlashAttribute("retriedId", id);
        return "redirect:/reports/efris-sync";
    }

    @PostMapping("/efris-sync/adjustment/{id}/retry")
    public String retryAdjustment(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Same pattern as the product retry, with the id looked up by the stock adjustment
        // service.
        stockAdjustmentService.resync(id);
        redirectAttributes.addFlashAttribute("retriedId", id);
        return "redirect:/reports/efris-sync";
    }

    @PostMapping("/efris-sync/sale/{id}/retry")
    public String retrySale(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Same pattern as the product retry, with the id looked up by the sale service.
        saleService.resync(id);
        redirectAttributes.addFlashAttribute("retriedId", id);
        return "redirect:/reports/efris-sync";
    }

    @PostMapping("/efris-sync/credit-note/{id}/retry")
    public String retryCreditNote(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Same pattern as the product retry, with the id looked up by the credit note service.
        creditNoteService.resync(id);
        redirectAttributes.addFlashAttribute("retriedId", id);
        return "redirect:/reports/efris-sync";
    }

    // -----------------------------------------------------------------------
    // Product Report
    // -----------------------------------------------------------------------

    @GetMapping("/products")
    public String products(Model model) {
        // No filters and no totals: the rows from the report service go to the view as they are.
        model.addAttribute("products", reportService.getProductReport());
        return "reports/products";
    }

    // -----------------------------------------------------------------------
    // Stock Valuation Report
    // -----------------------------------------------------------------------

    @GetMapping("/stock")
    public String stock(Model model) {
        // The same stock rows also feed stockAtCost on the balance sheet, so the two pages agree
        // on stock value for as long as both keep reading this method.
        List<StockReportRow> rows = reportService.getStockReport();
        // Starting the reduction at ZERO makes an empty report total 0 rather than throwing. A
        // stockValue that is null would make BigDecimal::add fail.
        BigDecimal totalStockValue = rows.stream().map(r -> r.stockValue).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Counts rows whose lowStock flag is set; the flag is computed by the report service, not
        // here.
        long lowStockCount = rows.stream().filter(r -> r.lowStock).count();
        model.addAttribute("rows", rows);
        model.addAttribute("totalStockValue", totalStockValue);
        model.addAttribute("lowStockCount", lowStockCount);
        return "reports/stock";
    }

    // -----------------------------------------------------------------------
    // Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/sales")
    public String sales(Model model,
                        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // With no from given, the window opens on the first day of the current month; a request on
        // the 17th with no parameters covers the 1st through the 17th.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        // from and to are defaulted independently, so passing only to gives a range from the 1st
        // of the current month to that date, which can be empty if to is earlier.
        if (to == null) to = LocalDate.now();

        // Row selection and date-bound handling are up to the report service; this handler only
        // totals what it returns.
        List<Sale> sales = reportService.getSalesReport(from, to);
        // Gross is summed from each sale's grand total, and tax separately from its tax total; net
        // is not derived on this page.
        BigDecimal totalGross = sales.stream().map(Sale::getGrandTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Aligned with the line above so both totals traverse the same list of sales.
        BigDecimal totalTax   = sales.stream().map(Sale::getTaxTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

        model.addAttribute("sales", sales);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        return "reports/sales";
    }

    // -----------------------------------------------------------------------
    // Product Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/product-sales")
    public String productSales(Model model,
                               @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                               @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same month-to-date default as the sales report.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        if (to == null) to = LocalDate.now();

        // Rows are per product for the range; the three totals below are plain column sums, so
        // totalQuantity adds quantities across different products.
        List<ProductSalesRow> rows = reportService.getProductSalesReport(from, to);
        // Quantities are BigDecimal, so fractional quantities add without rounding.
        BigDecimal totalQuantity = rows.stream().map(r -> r.quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalRevenue  = rows.stream().map(r -> r.revenue).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax      = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);

        model.addAttribute("rows", rows);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalQuantity", totalQuantity);
        model.addAttribute("totalRevenue", totalRevenue);
        model.addAttribute("totalTax", totalTax);
        return "reports/product-sales";
    }

    // -----------------------------------------------------------------------
    // Returns Report
    // -----------------------------------------------------------------------

    @GetMapping("/returns")
    public String returns(Model model,
                          @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                          @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same month-to-date default as the sales report.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        if (to == null) to = LocalDate.now();

        // Credit notes are summed the same way as sales so that this page's totals line up with
        // the returns that profit-and-loss subtracts.
        List<CreditNote> returns = reportService.getReturnsReport(from, to);
        // Grand and tax totals are read from each credit note as stored; no sign change is applied
        // here.
        BigDecimal totalGross = returns.stream().map(CreditNote::getGrandTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = returns.stream().map(CreditNote::getTaxTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

        model.addAttribute("returns", returns);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        return "reports/returns";
    }

    // -----------------------------------------------------------------------
    // Customers Report
    // -----------------------------------------------------------------------

    @GetMapping("/customers")
    public String customers(Model model) {
        // Customer rows have no date filter, so these totals cover every row the report service
        // returns.
        List<CustomerReportRow> rows = reportService.getCustomerReport();
        // Sums each customer's sales value; an empty report gives 0.
        BigDecimal totalSales = rows.stream().map(r -> r.totalSales).reduce(BigDecimal.ZERO, BigDecimal::add);
        // mapToLong avoids boxing, and sum() of an empty stream is 0.
        long totalCount = rows.stream().mapToLong(r -> r.saleCount).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("totalSales", totalSales);
        model.addAttribute("totalCount", totalCount);
        return "reports/customers";
    }

    // -----------------------------------------------------------------------
    // Daily Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/daily-sales")
    public String dailySales(Model model,
                             @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                             @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Daily reports default to a rolling window: today minus 29 days through today is 30
        // calendar days counting both ends.
        if (from == null) from = LocalDate.now().minusDays(29);
        if (to == null)   to = LocalDate.now();

        // One SalePeriodRow per period, as produced by the report service; whether days with no
        // sales appear is decided there.
        List<SalePeriodRow> rows = reportService.getDailySalesReport(from, to);
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Net is gross minus tax computed on the totals, so it equals the sum of per-row nets only
        // if each row's net is also gross minus tax. For example, gross 1,180 and tax 180 give net
        // 1,000.
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/daily-sales";
    }

    // -----------------------------------------------------------------------
    // Monthly Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/monthly-sales")
    public String monthlySales(Model model,
                               @RequestParam(required = false, defaultValue = "0") int year) {
        // The default of 0 stands for "no year given" and is replaced with the current year; any
        // non-zero value, however odd, is passed through unchanged.
        if (year == 0) year = LocalDate.now().getYear();

        // Monthly rows for one calendar year; the totals below therefore cover the whole year.
        List<SalePeriodRow> rows = reportService.getMonthlySalesReport(year);
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same gross-minus-tax derivation as the daily report.
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("year", year);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/monthly-sales";
    }

    // -----------------------------------------------------------------------
    // Yearly Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/yearly-sales")
    public String yearlySales(Model model) {
        // No parameters: the yearly rows cover whatever span the report service returns, and the
        // totals add all of them.
        List<SalePeriodRow> rows = reportService.getYearlySalesReport();
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same gross-minus-tax derivation as the daily report.
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/yearly-sales";
    }

    // -----------------------------------------------------------------------
    // Daily Tax Report
    // -----------------------------------------------------------------------

    @GetMapping("/daily-tax")
    public String dailyTax(Model model,
                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same rolling 30-day default as the daily sales report, since both read the same daily
        // rows.
        if (from == null) from = LocalDate.now().minusDays(29);
        if (to == null)   to = LocalDate.now();

        // Reuses the daily sales rows; only the view name differs, so any change to the sales rows
        // also changes this tax page.
        List<SalePeriodRow> rows = reportService.getDailySalesReport(from, to);
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/daily-tax";
    }

    // -----------------------------------------------------------------------
    // Monthly Tax Report
    // -----------------------------------------------------------------------

    @GetMapping("/monthly-tax")
    public String monthlyTax(Model model,
                             @RequestParam(required = false, defaultValue = "0") int year) {
        // Same current-year default as the monthly sales report.
        if (year == 0) year = LocalDate.now().getYear();

        // Reuses the monthly sales rows, so this page and the monthly sales page show the same
        // figures.
        List<SalePeriodRow> rows = reportService.getMonthlySalesReport(year);
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("year", year);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/monthly-tax";
    }

    // -----------------------------------------------------------------------
    // Yearly Tax Report
    // -----------------------------------------------------------------------

    @GetMapping("/yearly-tax")
    public String yearlyTax(Model model) {
        // Reuses the yearly sales rows with the yearly-tax view.
        List<SalePeriodRow> rows = reportService.getYearlySalesReport();
        BigDecimal totalGross = rows.stream().map(r -> r.gross).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.tax).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalNet   = totalGross.subtract(totalTax);
        long totalCount       = rows.stream().mapToLong(r -> r.count).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("totalGross", totalGross);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalNet", totalNet);
        model.addAttribute("totalCount", totalCount);
        return "reports/yearly-tax";
    }

    // -----------------------------------------------------------------------
    // User Sales Report
    // -----------------------------------------------------------------------

    @GetMapping("/user-sales")
    public String userSales(Model model,
                            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same month-to-date default as the sales report.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        if (to == null)   to = LocalDate.now();

        // Rows are per user; totalCount adds each user's sale count.
        List<UserSalesRow> rows = reportService.getUserSalesReport(from, to);
        BigDecimal totalSales = rows.stream().map(r -> r.totalSales).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalTax   = rows.stream().map(r -> r.totalTax).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Summed from the rows, so it counts only sales attributed to the users listed in the
        // report.
        long totalCount       = rows.stream().mapToLong(r -> r.saleCount).sum();

        model.addAttribute("rows", rows);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalSales", totalSales);
        model.addAttribute("totalTax", totalTax);
        model.addAttribute("totalCount", totalCount);
        return "reports/user-sales";
    }

    // -----------------------------------------------------------------------
    // Logins Report
    // -----------------------------------------------------------------------

    @GetMapping("/logins")
    public String logins(Model model) {
        // Passed straight through under the key users; no totals are derived.
        model.addAttribute("users", reportService.getLoginReport());
        return "reports/logins";
    }

    // -----------------------------------------------------------------------
    // Payment Methods Report
    // -----------------------------------------------------------------------

    @GetMapping("/payment-methods")
    public String paymentMethods(Model model,
                                 @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                 @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same month-to-date default as the sales report.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        if (to == null)   to = LocalDate.now();

        // Each row is one day with a value and a count for each of the three payment kinds read
        // below.
        List<PaymentMethodDayRow> rows = reportService.getPaymentMethodDailyReport(from, to);
        BigDecimal totalCash   = rows.stream().map(r -> r.cashTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalMobile = rows.stream().map(r -> r.mobileTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalCredit = rows.stream().map(r -> r.creditTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The grand total is built only from these three columns. For example, cash 500, mobile
        // 300 and credit 200 give 1,000.
        BigDecimal grandTotal  = totalCash.add(totalMobile).add(totalCredit);
        long totalCashCount    = rows.stream().mapToLong(r -> r.cashCount).sum();
        long totalMobileCount  = rows.stream().mapToLong(r -> r.mobileCount).sum();
        long totalCreditCount  = rows.stream().mapToLong(r -> r.creditCount).sum();
        // Derived the same way as grandTotal, from the three per-kind counts only.
        long totalCount        = totalCashCount + totalMobileCount + totalCreditCount;

        model.addAttribute("rows", rows);
        model.addAttribute("from", from);
        model.addAttribute("to", to);
        model.addAttribute("totalCash", totalCash);
        model.addAttribute("totalMobile", totalMobile);
        model.addAttribute("totalCredit", totalCredit);
        model.addAttribute("grandTotal", grandTotal);
        model.addAttribute("totalCashCount", totalCashCount);
        model.addAttribute("totalMobileCount", totalMobileCount);
        model.addAttribute("totalCreditCount", totalCreditCount);
        model.addAttribute("totalCount", totalCount);
        return "reports/payment-methods";
    }

    // -----------------------------------------------------------------------
    // Profit & Loss — income statement
    // Revenue (net of returns, ex-VAT) − COGS = Gross Profit − Expenses = Net Profit
    // -----------------------------------------------------------------------

    @GetMapping("/profit-loss")
    public String profitLoss(Model model,
                             @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                             @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Same month-to-date default as the sales report.
        if (from == null) from = LocalDate.now().withDayOfMonth(1);
        if (to == null)   to = LocalDate.now();

        // Sales and credit notes are timestamped, so the date range is widened to date-times for
        // those queries.
        LocalDateTime fromDt = from.atStartOfDay();
        // The first instant of the day after to, minus one nanosecond, is the last instant of to
        // itself, so with an inclusive between query sales made late on the to date are still
        // counted.
        LocalDateTime toDt   = to.plusDays(1).atStartOfDay().minusNanos(1);

        // Sales are queried directly here, not through ReportService, so the date bounds are
        // exactly the two computed above.
        List<Sale> sales = saleRepository.findByDateRange(fromDt, toDt);
        BigDecimal grossRevenue = sales.stream().map(Sale::getGrandTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal vatCollected = sales.stream().map(Sale::getTaxTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Credit notes use the same bounds, so returns are matched to the same window as sales.
        List<CreditNote> returns = creditNoteRepository.findByDateRange(fromDt, toDt);
        BigDecimal totalReturns = returns.stream().map(CreditNote::getGrandTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal returnsVat   = returns.stream().map(CreditNote::getTaxTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Revenue and VAT are net of returns.
        BigDecimal netRevenue    = grossRevenue.subtract(totalReturns);
        // Gross figures include VAT, so revenue and VAT are each netted of returns before VAT is
        // taken out.
        BigDecimal netVat        = vatCollected.subtract(returnsVat);
        // Worked example: sales 1,180 with VAT 180 and returns 118 with VAT 18 give net revenue
        // 1,062, net VAT 162 and ex-VAT revenue 900.
        BigDecimal netRevenueExVat = netRevenue.subtract(netVat);

        // Cost of goods sold is summed per sale item by the repository over the same instants as
        // the sales.
        BigDecimal cogs        = saleItemRepository.sumCogsBetween(fromDt, toDt);
        // Continuing the example, a cost of goods sold of 600 gives gross profit 900 − 600 = 300.
        BigDecimal grossProfit = netRevenueExVat.subtract(cogs);

        // Expenses are queried by plain LocalDate bounds, not the widened date-times, since this
        // repository method takes dates.
        BigDecimal totalExpenses = expenseRepository.sumBetween(from, to);
        // LinkedHashMap keeps insertion order, so the categories appear in the view in the enum's
        // declaration order.
        LinkedHashMap<String, BigDecimal> expenseByCategory = new LinkedHashMap<>();
        // One query per enum constant, so adding a category adds a query to every page load.
        for (ExpenseCategory cat : ExpenseCategory.values()) {
            BigDecimal catTotal = expenseRepository.sumByCategory(cat, from, to);
            // Only categories whose total is above zero are listed; a zero or negative total is
            // left out of the breakdown but is still part of totalExpenses.
            if (catTotal.signum() > 0) expenseByCategory.put(cat.name(), catTotal);
        }
        // Continuing the example, expenses of 100 give net profit 300 − 100 = 200.
        BigDecimal netProfit = grossProfit.subtract(totalExpenses);

        model.addAttribute("from", from);
        model.addAttribute("to", to);
        // The number of sales in the window, before returns; credit notes are not counted.
        model.addAttribute("saleCount", sales.size());
        model.addAttribute("grossRevenue", grossRevenue);
        model.addAttribute("totalReturns", totalReturns);
        model.addAttribute("netRevenue", netRevenue);
        model.addAttribute("netVat", netVat);
        model.addAttribute("netRevenueExVat", netRevenueExVat);
        model.addAttribute("cogs", cogs);
        model.addAttribute("grossProfit", grossProfit);
        model.addAttribute("expenseByCategory", expenseByCategory);
        model.addAttribute("totalExpenses", totalExpenses);
        model.addAttribute("netProfit", netProfit);
        return "reports/profit-loss";
    }

    // -----------------------------------------------------------------------
    // Balance sheet — point-in-time snapshot of assets and liabilities
    // Assets = active cash accounts + stock at cost + money owed by customers
    // Liabilities = money owed to suppliers
    // Net assets = assets − liabilities
    // -----------------------------------------------------------------------

    @GetMapping("/balance-sheet")
    public String balanceSheet(Model model) {
        // Only active accounts, sorted by name; inactive accounts add nothing to total cash.
        List<CashAccount> accounts = cashAccountRepository.findByActiveTrueOrderByNameAsc();
        // Keyed by account name, so two active accounts with the same name would share one entry
        // while both still add to totalCash.
        LinkedHashMap<String, BigDecimal> accountBalances = new LinkedHashMap<>();
        BigDecimal totalCash = BigDecimal.ZERO;
        for (CashAccount acc : accounts) {
            // Current balance is the opening balance plus the sum of the account's entries. For
            // example, an opening balance of 500 and entries summing to −120 give 380.
            BigDecimal bal = acc.getOpeningBalance().add(cashAccountEntryRepository.sumByAccount(acc));
            accountBalances.put(acc.getName(), bal);
            totalCash = totalCash.add(bal);
        }
        // Reads the same stock report rows as the stock page, so stock at cost here always matches
        // that page's total stock value.
        BigDecimal stockAtCost = reportService.getStockReport().stream()
                .map(r -> r.stockValue).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Outstanding customer balances are summed by the repository and counted as an asset.
        BigDecimal debtors = customerRepository.sumOutstandingBalance();

        // Assets are cash, stock and debtors. For example, 380 + 2,000 + 150 = 2,530.
        BigDecimal totalAssets = totalCash.add(stockAtCost).add(debtors);

        // Unpaid purchase amounts are the only liability figure on this sheet.
        BigDecimal creditors = purchaseRepository.sumUnpaid();

        // Continuing the example, creditors of 700 leave net assets of 2,530 − 700 = 1,830.
        BigDecimal netAssets = totalAssets.subtract(creditors);

        // No date parameter exists, so the sheet always reports as of the day of the request.
        model.addAttribute("asOfDate", LocalDate.now());
        model.addAttribute("accounts", accounts);
        model.addAttribute("accountBalances", accountBalances);
        model.addAttribute("totalCash", totalCash);
        model.addAttribute("stockAtCost", stockAtCost);
        model.addAttribute("debtors", debtors);
        model.addAttribute("totalAssets", totalAssets);
        model.addAttribute("creditors", creditors);
        // The same value is exposed under two keys, since creditors make up all of the liabilities
        // here.
        model.addAttribute("totalLiabilities", creditors);
        model.addAttribute("netAssets", netAssets);
        return "reports/balance-sheet";
    }

    /**
     * Products are sorted by name, while the other four kinds below are sorted newest first by
     * their own date field.
     */
    private List<Product> productSyncIssues() {
        return productRepository.findByEfrisSyncStatusInOrderByNameAsc(ISSUE_STATUSES);
    }

    /**
     * Purchases appear on the sync page as stock-in records, newest first by creation time.
     */
    private List<Purchase> stockInSyncIssues() {
        return purchaseRepository.findByEfrisSyncStatusInOrderByCreatedAtDesc(ISSUE_STATUSES);
    }

    /**
     * Stock adjustments, newest first by creation time.
     */
    private List<StockAdjustment> adjustmentSyncIssues() {
        return stockAdjustmentRepository.findByEfrisSyncStatusInOrderByCreatedAtDesc(ISSUE_STATUSES);
    }

    /**
     * Sales, newest first by sale date rather than by creation time.
     */
    private List<Sale> saleSyncIssues() {
        return saleRepository.findByEfrisSyncStatusInOrderBySaleDateDesc(ISSUE_STATUSES);
    }

    /**
     * Credit notes, newest first by their own credit note date.
     */
    private List<CreditNote> creditNoteSyncIssues() {
        return creditNoteRepository.findByEfrisSyncStatusInOrderByCreditNoteDateDesc(ISSUE_STATUSES);
    }
}
