/*
 * Builds read-only report rows for products and stock, sales and returns in a date range,
 * customers, sales per day, month and year, products, cashiers and payment methods per day.
 * Date-range methods turn inclusive LocalDate bounds into a range from the first day's midnight to
 * one nanosecond before the midnight after the last day. Grouped reports key a LinkedHashMap, fill
 * it with computeIfAbsent, and then either keep insertion order or sort by a total, largest first.
 * The only state is the injected repositories, so calls are independent of each other.
 */
package com.bravirio.service;

import com.bravirio.dto.report.CustomerReportRow;
import com.bravirio.dto.report.PaymentMethodDayRow;
import com.bravirio.dto.report.ProductSalesRow;
import com.bravirio.dto.report.SalePeriodRow;
import com.bravirio.dto.report.StockReportRow;
import com.bravirio.dto.report.UserSalesRow;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.User;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.repository.CustomerRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ReportService {

    private final SaleRepository saleRepository;
    private final CreditNoteRepository creditNoteRepository;
    private final ProductRepository productRepository;
    private final CustomerRepository customerRepository;
    private final UserRepository userRepository;
    private final StockLedgerRepository stockLedgerRepository;

    /**
     * Spring injects all six repositories here, and the final fields are set only once.
     */
    public ReportService(SaleRepository saleRepository,
                         CreditNoteRepository creditNoteRepository,
                         ProductRepository productRepository,
                         CustomerRepository customerRepository,
                         UserRepository userRepository,
                         StockLedgerRepository stockLedgerRepository) {
        this.saleRepository = saleRepository;
        this.creditNoteRepository = creditNoteRepository;
        this.productRepository = productRepository;
        this.customerRepository = customerRepository;
        this.userRepository = userRepository;
        this.stockLedgerRepository = stockLedgerRepository;
    }

    public List<Product> getProductReport() {
        return productRepository.findAll(Sort.by("name"));
    }

    public List<StockReportRow> getStockReport() {
        List<StockReportRow> rows = new ArrayList<>();
        for (Product p : productRepository.findAll(Sort.by("name"))) {
            StockReportRow row = new StockReportRow();
            row.product = p;
            row.stock = stockLedgerRepository.currentBalance(p);
            // Stock is the ledger's running balance, not a stored product field, and value is
            // stock times cost price rounded half-up to 2 places, e.g. 3.5 × 1.333 = 4.6655 gives
            // 4.67; a null reorder level means the row is never flagged low.
            row.stockValue = row.stock.multiply(p.getCostPrice()).setScale(2, RoundingMode.HALF_UP);
            // Low stock when the balance is at or below the reorder level
            row.lowStock = p.getReorderLevel() != null
                    && row.stock.compareTo(new BigDecimal(p.getReorderLevel())) <= 0;
            rows.add(row);
        }
        return rows;
    }

    public List<Sale> getSalesReport(LocalDate from, LocalDate to) {
        // The upper bound is 23:59:59.999999999 on the day of `to`, so sales on that last day are
        // included; passing the same day as `from` and `to` covers just that one day.
        return saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1));
    }

    public List<CreditNote> getReturnsReport(LocalDate from, LocalDate to) {
        // Uses the same inclusive day bounds as the sales report.
        return creditNoteRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1));
    }

    public List<CustomerReportRow> getCustomerReport() {
        Map<Long, CustomerReportRow> map = new LinkedHashMap<>();
        for (Sale s : saleRepository.findAll()) {
            // Sales with no customer all fold into key 0L, and that row's customer stays null.
            Long key = s.getCustomer() != null ? s.getCustomer().getId() : 0L;
            CustomerReportRow row = map.computeIfAbsent(key, k -> {
                CustomerReportRow r = new CustomerReportRow();
                r.customer = s.getCustomer();
                return r;
            });
            row.saleCount++;
            row.totalSales = row.totalSales.add(s.getGrandTotal());
        }
        // Stream sorting of an ordered list is stable, so customers with equal totals keep the
        // order in which their first sale was read.
        return map.values().stream()
                .sorted(Comparator.comparing((CustomerReportRow r) -> r.totalSales).reversed())
                .collect(Collectors.toList());
    }

    public List<SalePeriodRow> getDailySalesReport(LocalDate from, LocalDate to) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        Map<String, SalePeriodRow> map = new LinkedHashMap<>();
        // Every day from `from` to `to` inclusive is seeded first, so days without sales still get
        // a row and rows come out in date order; if `from` is after `to`, no days are seeded.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            map.put(d.format(fmt), newRow(d.format(fmt)));
        }
        for (Sale s : saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1))) {
            // The formatter must produce the same text as the seeded keys so that each sale lands
            // in its day's row; computeIfAbsent appends a row at the end for any date that was not
            // seeded.
            map.computeIfAbsent(s.getSaleDate().format(fmt), k -> newRow(k)).accumulate(s);
        }
        return new ArrayList<>(map.values());
    }

    public List<SalePeriodRow> getMonthlySalesReport(int year) {
        LocalDate from = LocalDate.of(year, 1, 1);
        LocalDate to = LocalDate.of(year, 12, 31);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM");
        Map<String, SalePeriodRow> map = new LinkedHashMap<>();
        for (int m = 1; m <= 12; m++) {
            // The "%d-%02d" key must equal the yyyy-MM formatter's output for a sale date, e.g.
            // month 3 gives "<year>-03", or that sale would start a separate trailing row.
            map.put(String.format("%d-%02d", year, m), newRow(String.format("%d-%02d", year, m)));
        }
        for (Sale s : saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1))) {
            map.computeIfAbsent(s.getSaleDate().format(fmt), k -> newRow(k)).accumulate(s);
        }
        return new ArrayList<>(map.values());
    }

    public List<SalePeriodRow> getYearlySalesReport() {
        Map<String, SalePeriodRow> map = new LinkedHashMap<>();
        // Sales are read oldest first, so year keys are inserted in ascending order; only years
        // that have sales get a row.
        for (Sale s : saleRepository.findAllByOrderBySaleDateAsc()) {
            String key = String.valueOf(s.getSaleDate().getYear());
            map.computeIfAbsent(key, k -> newRow(k)).accumulate(s);
        }
        return new ArrayList<>(map.values());
    }

    public List<ProductSalesRow> getProductSalesReport(LocalDate from, LocalDate to) {
        Map<Long, ProductSalesRow> rows = new LinkedHashMap<>();
        Map<Long, Set<Long>> saleIdsByProduct = new HashMap<>();
        for (Sale s : saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1))) {
            for (SaleItem item : s.getItems()) {
                Product product = item.getProduct();
                // Lines without a product are skipped and add nothing to any row.
                if (product == null) continue;
                ProductSalesRow row = rows.computeIfAbsent(product.getId(), k -> {
                    ProductSalesRow r = new ProductSalesRow();
                    r.product = product;
                    return r;
                });
                row.quantity  = row.quantity.add(item.getQuantity());
                row.revenue   = row.revenue.add(item.getLineTotal());
                row.tax       = row.tax.add(item.getTaxAmount());
                row.discount  = row.discount.add(item.getDiscount());
                // Sale ids go into a set, so a sale with two lines of the same product adds both
                // quantities but counts once, e.g. sale 12 with two lines of product 7 gives
                // saleCount 1.
                saleIdsByProduct.computeIfAbsent(product.getId(), k -> new HashSet<>()).add(s.getId());
            }
        }
        for (Map.Entry<Long, ProductSalesRow> entry : rows.entrySet()) {
            // Each product key was added to both maps in the same loop step, so get always finds a
            // set here.
            entry.getValue().saleCount = saleIdsByProduct.get(entry.getKey()).size();
        }
        return rows.values().stream()
                .sorted(Comparator.comparing((ProductSalesRow r) -> r.revenue).reversed())
                .collect(Collectors.toList());
    }

    public List<UserSalesRow> getUserSalesReport(LocalDate from, LocalDate to) {
        Map<Long, UserSalesRow> map = new LinkedHashMap<>();
        for (Sale s : saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1))) {
            // Sales with no cashier share key 0L, and that row's user stays null; rows are then
            // sorted by total sales, largest first.
            Long key = s.getCashier() != null ? s.getCashier().getId() : 0L;
            UserSalesRow row = map.computeIfAbsent(key, k -> {
                UserSalesRow r = new UserSalesRow();
                r.user = s.getCashier();
                return r;
            });
            row.saleCount++;
            row.totalSales = row.totalSales.add(s.getGrandTotal());
            // Tax comes from the sale's own tax total, not from its lines.
            row.totalTax   = row.totalTax.add(s.getTaxTotal());
        }
        return map.values().stream()
                .sorted(Comparator.comparing((UserSalesRow r) -> r.totalSales).reversed())
                .collect(Collectors.toList());
    }

    public List<User> getLoginReport() {
        // Returns users sorted by full name; this method reads no login records itself.
        return userRepository.findAll(Sort.by("fullName"));
    }

    public List<PaymentMethodDayRow> getPaymentMethodDailyReport(LocalDate from, LocalDate to) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        Map<String, PaymentMethodDayRow> map = new LinkedHashMap<>();
        // Seeds one row per day the same way as the daily sales report, and the date string is
        // also stored on the row itself.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            PaymentMethodDayRow row = new PaymentMethodDayRow();
            row.date = d.format(fmt);
            map.put(row.date, row);
        }
        for (Sale s : saleRepository.findByDateRange(from.atStartOfDay(), to.plusDays(1).atStartOfDay().minusNanos(1))) {
            String key = s.getSaleDate().format(fmt);
            map.computeIfAbsent(key, k -> {
                PaymentMethodDayRow r = new PaymentMethodDayRow();
                r.date = k;
                return r;
            }).accumulate(s);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Shared by the daily, monthly and yearly reports; only the period label is set, and every
     * other field keeps its SalePeriodRow default.
     */
    private SalePeriodRow newRow(String period) {
        SalePeriodRow r = new SalePeriodRow();
        r.period = period;
        return r;
    }
}
