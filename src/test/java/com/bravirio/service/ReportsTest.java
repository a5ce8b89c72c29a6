/*
 * Checks report figures by snapshotting each report, making sales through SaleService, and
 * asserting only the difference. This is needed because all tests share one database, so the
 * totals include rows from other tests. For profit and loss and the balance sheet, the change in
 * the AccountingService figures must equal the change in the page model values. Other tests cover
 * EFRIS TIN lookups through the mocked RestTemplate, and the pending list of credit notes together
 * with the role permission grid.
 */
package com.bravirio.service;

import com.bravirio.AppTestSupport;
import com.bravirio.dto.report.PaymentMethodDayRow;
import com.bravirio.dto.report.ProductSalesRow;
import com.bravirio.dto.report.SalePeriodRow;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteItem;
import com.bravirio.entity.Customer;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.User;
import com.bravirio.repository.RolePermissionRepository;
import com.bravirio.service.efris.EfrisApiClient;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** Report figures from ReportService, AccountingService and the public look-ups. */
class ReportsTest extends AppTestSupport {

    @Autowired ReportService reportService;
    @Autowired AccountingService accountingService;
    @Autowired SaleService saleService;
    @Autowired CreditNoteService creditNoteService;
    @Autowired CustomerService customerService;
    @Autowired RolePermissionService rolePermissionService;
    @Autowired RolePermissionRepository rolePermissionRepository;
    @Autowired EfrisApiClient efrisApiClient;

    /**
     * Fixed once per test instance, so the date ranges and period keys in one test all use the
     * same day.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    void periodReportsSeedEveryPeriodAndPutASaleOnItsDayAndMethod() {
        profile(false);
        // 118 is tax-inclusive: the assertions below expect 18 of tax per 118 sold.
        Product p = product("Period " + unique(), "118", "50");
        stockIn(p, "10", "50");
        // Snapshots are taken before any sale so the later subtraction isolates this test's two
        // sales.
        List<SalePeriodRow> dailyBefore = reportService.getDailySalesReport(today.minusDays(2), today);
        List<SalePeriodRow> monthlyBefore = reportService.getMonthlySalesReport(today.getYear());
        List<PaymentMethodDayRow> payBefore = reportService.getPaymentMethodDailyReport(today.minusDays(2), today);

        // One unit paid in cash (118) and two units by mobile money (236): gross 354, tax 3 × 18 =
        // 54.
        checkout(PaymentMethod.CASH, null, "118", p, "1");
        checkout(PaymentMethod.MOBILE_MONEY, null, "236", p, "2");

        List<SalePeriodRow> daily = reportService.getDailySalesReport(today.minusDays(2), today);
        // Every day in the range has a row, oldest first, even days with no sales, so index 2 is
        // today.
        assertThat(daily).extracting(r -> r.period).containsExactly(
                today.minusDays(2).toString(), today.minusDays(1).toString(), today.toString());
        assertThat(daily.get(2).count - dailyBefore.get(2).count).isEqualTo(2);
        assertThat(daily.get(2).gross.subtract(dailyBefore.get(2).gross)).isEqualByComparingTo("354");
        assertThat(daily.get(2).tax.subtract(dailyBefore.get(2).tax)).isEqualByComparingTo("54");
        // Yesterday's count is unchanged, so the sales are put on the day they were made.
        assertThat(daily.get(1).count).isEqualTo(dailyBefore.get(1).count);

        List<SalePeriodRow> monthly = reportService.getMonthlySalesReport(today.getYear());
        // All twelve months are present, and index today.getMonthValue() - 1 is the current month.
        assertThat(monthly).hasSize(12);
        assertThat(monthly.get(0).period).isEqualTo(today.getYear() + "-01");
        int m = today.getMonthValue() - 1;
        assertThat(monthly.get(m).period).isEqualTo(today.toString().substring(0, 7));
        assertThat(monthly.get(m).count - monthlyBefore.get(m).count).isEqualTo(2);
        assertThat(monthly.get(m).gross.subtract(monthlyBefore.get(m).gross)).isEqualByComparingTo("354");

        List<PaymentMethodDayRow> pay = reportService.getPaymentMethodDailyReport(today.minusDays(2), today);
        assertThat(pay).extracting(r -> r.date).containsExactly(
                today.minusDays(2).toString(), today.minusDays(1).toString(), today.toString());
        // Only today's row is compared: cash up 118 in one sale, mobile up 236 in one sale, and
        // credit unchanged.
        PaymentMethodDayRow now = pay.get(2), was = payBefore.get(2);
        assertThat(now.cashTotal.subtract(was.cashTotal)).isEqualByComparingTo("118");
        assertThat(now.cashCount - was.cashCount).isEqualTo(1);
        assertThat(now.mobileTotal.subtract(was.mobileTotal)).isEqualByComparingTo("236");
        assertThat(now.mobileCount - was.mobileCount).isEqualTo(1);
        assertThat(now.creditTotal).isEqualByComparingTo(was.creditTotal);
    }

    @Test
    void productSalesCountsAProductOncePerSale() throws Exception {
        profile(false);
        Product p = product("Twice " + unique(), "10", "4");
        stockIn(p, "10", "4");
        // One sale with two lines for the same product, quantities 1 and 2, at price 10.
        checkout(PaymentMethod.CASH, null, "30", p, "1", p, "2");

        ProductSalesRow row = productRow(p);
        // The two lines count as one sale, while quantity adds to 3 and revenue to 3 × 10 = 30.
        assertThat(row.saleCount).isEqualTo(1);
        assertThat(row.quantity).isEqualByComparingTo("3");
        assertThat(row.revenue).isEqualByComparingTo("30");

        checkout(PaymentMethod.CASH, null, "10", p, "1");
        assertThat(productRow(p).saleCount).isEqualTo(2);
    }

    @Test
    void accountingServiceGivesTheFiguresThePagesShow() throws Exception {
        profile(false);
        Map<String, Object> plPageBefore = page("/reports/profit-loss?from=" + today + "&to=" + today);
        Map<String, Object> bsPageBefore = page("/reports/balance-sheet");
        AccountingService.ProfitAndLoss plBefore = accountingService.getProfitAndLoss(today, today);
        AccountingService.BalanceSheet bsBefore = accountingService.getBalanceSheet();

        Product p = product("Acct " + unique(), "118", "40");
        stockIn(p, "10", "40");
        // Two units paid in full in cash. One unit goes on credit to a new customer, who pays 18
        // of the 118.
        checkout(PaymentMethod.CASH, null, "236", p, "2");
        checkout(PaymentMethod.CREDIT, newCustomer(), "18", p, "1");

        Map<String, Object> plPage = page("/reports/profit-loss?from=" + today + "&to=" + today);
        Map<String, Object> bsPage = page("/reports/balance-sheet");
        AccountingService.ProfitAndLoss pl = accountingService.getProfitAndLoss(today, today);
        AccountingService.BalanceSheet bs = accountingService.getBalanceSheet();

        // Revenue 354 is 3 × 118; the service and the profit-loss page must move by the same
        // amount.
        assertThat(pl.revenue.subtract(plBefore.revenue))
                .isEqualByComparingTo(diff(plPage, plPageBefore, "grossRevenue")).isEqualByComparingTo("354");
        // Cost of goods 120 is 3 units × cost 40.
        assertThat(pl.cogs.subtract(plBefore.cogs))
                .isEqualByComparingTo(diff(plPage, plPageBefore, "cogs")).isEqualByComparingTo("120");
        assertThat(pl.expenses.subtract(plBefore.expenses)).isEqualByComparingTo(diff(plPage, plPageBefore, "totalExpenses"));

        assertThat(bs.stockValue.subtract(bsBefore.stockValue))
                .isEqualByComparingTo(diff(bsPage, bsPageBefore, "stockAtCost")).isEqualByComparingTo("280");
        assertThat(bs.debtors.subtract(bsBefore.debtors))
                .isEqualByComparingTo(diff(bsPage, bsPageBefore, "debtors")).isEqualByComparingTo("100");
        assertThat(bs.creditors.subtract(bsBefore.creditors))
                .isEqualByComparingTo(diff(bsPage, bsPageBefore, "creditors")).isEqualByComparingTo("400");
        assertThat(bs.netAssets.subtract(bsBefore.netAssets)).isEqualByComparingTo(diff(bsPage, bsPageBefore, "netAssets"));
    }

    @Test
    void lookupTinReturnsTheTaxpayerMapOrAnErrorWhenUnreachable() {
        // The first request must be a POST with the TIN and an empty ninBrn; it answers with a
        // taxpayer map.
        server.expect(requestTo(EFRIS + "/tin-query")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.tin").value("1000123456")).andExpect(jsonPath("$.ninBrn").value(""))
                .andRespond(withSuccess("{\"taxpayer\":{\"tin\":\"1000123456\",\"legalName\":\"Acme Ltd\"}}",
                        MediaType.APPLICATION_JSON));
        // The second expectation matches TIN 999 and throws a timeout; the base class ignores
        // order, so either request may come first.
        server.expect(requestTo(EFRIS + "/tin-query")).andExpect(jsonPath("$.tin").value("999"))
                .andRespond(withException(new SocketTimeoutException("timed out")));

        // The base URL with a trailing slash still matches EFRIS + "/tin-query" exactly.
        Map<String, Object> found = efrisApiClient.lookupTin(EFRIS + "/", "1000123456");
        assertThat(found.get("taxpayer")).isInstanceOf(Map.class);
        assertThat(((Map<?, ?>) found.get("taxpayer")).get("legalName")).isEqualTo("Acme Ltd");

        // The timeout comes back as an "error" entry in the map instead of an exception.
        assertThat(efrisApiClient.lookupTin(EFRIS, "999").get("error").toString()).contains("Cannot reach EFRIS API");
        server.verify();
    }

    @Test
    void pendingReturnIsListedUntilApprovedAndPermissionGridCoversEveryRoleAndKey() {
        profile(false);
        Product p = product("Pending " + unique(), "50", "20");
        stockIn(p, "5", "20");
        // Two units at 50, paid 100, so a one-unit return fits within the sale.
        Sale sale = checkout(PaymentMethod.CASH, null, "100", p, "2");
        CreditNote cn = new CreditNote();
        cn.setOriginalSale(sale);
        cn.setReasonCode("102");
        CreditNoteItem item = new CreditNoteItem();
        item.setProduct(p);
        item.setQuantity(BigDecimal.ONE);
        cn.getItems().add(item);
        User admin = userRepository.findByUsername("admin").orElseThrow();
        // The note returned by create carries the id used to follow it through approval.
        Long id = creditNoteService.create(cn, admin).getId();

        assertThat(creditNoteService.findPendingApproval()).extracting(CreditNote::getId).contains(id);
        creditNoteService.approve(id, admin);
        assertThat(creditNoteService.findPendingApproval()).extracting(CreditNote::getId).doesNotContain(id);

        Map<String, Map<String, Boolean>> grid = rolePermissionService.getAllPermissions();
        // containsExactly also checks the order of the roles.
        assertThat(grid.keySet()).containsExactly("ADMIN", "MANAGER", "CASHIER", "KITCHEN");
        for (RoleName role : RoleName.values()) {
            // Each role lists exactly the MENU_KEYS, in that order.
            assertThat(grid.get(role.name()).keySet()).containsExactlyElementsOf(RolePermissionService.MENU_KEYS);
            // Each value shown in the grid must equal the enabled flag stored for that role and
            // key.
            rolePermissionRepository.findByRoleName(role).forEach(rp ->
                    assertThat(grid.get(role.name()).get(rp.getMenuKey())).isEqualTo(rp.isEnabled()));
        }
    }

    // ---- helpers ----

    /** Builds the sale as PosController does (product, quantity, selling price) and checks it out. */
    private Sale checkout(PaymentMethod method, Customer customer, String paid, Object... productQty) {
        Sale sale = new Sale();
        sale.setCashier(userRepository.findByUsername("admin").orElseThrow());
        sale.setPaymentMethod(method);
        sale.setAmountPaid(new BigDecimal(paid));
        sale.setCustomer(customer);
        // productQty holds pairs of (Product, quantity as String); an odd length fails at
        // productQty[i + 1].
        for (int i = 0; i < productQty.length; i += 2) {
            Product product = (Product) productQty[i];
            SaleItem item = new SaleItem();
            item.setProduct(product);
            item.setQuantity(new BigDecimal((String) productQty[i + 1]));
            // The price comes from the product, so the sale's gross is the selling price ×
            // quantity.
            item.setUnitPrice(product.getSellingPrice());
            sale.getItems().add(item);
        }
        // The admin user is always the cashier.
        return saleService.checkout(sale);
    }

    private Customer newCustomer() {
        Customer c = new Customer();
        c.setName("Debtor " + unique());
        return customerService.save(c);
    }

    /** The product's row on the product-sales page (the page's open session loads the sale lines). */
    @SuppressWarnings("unchecked")
    private ProductSalesRow productRow(Product p) throws Exception {
        // The rows come from the page model, not from ReportService.
        List<ProductSalesRow> rows = (List<ProductSalesRow>) page("/reports/product-sales?from=" + today + "&to=" + today).get("rows");
        return rows.stream().filter(r -> r.product.getId().equals(p.getId())).findFirst().orElseThrow();
    }

    private Map<String, Object> page(String url) throws Exception {
        // Reads the model of the rendered view, requested as admin so the reports page is not
        // refused.
        return mvc.perform(get(url).with(admin())).andReturn().getModelAndView().getModel();
    }

    private static BigDecimal diff(Map<String, Object> after, Map<String, Object> before, String key) {
        // Both values are cast to BigDecimal, so a missing or non-numeric key throws here.
        return ((BigDecimal) after.get(key)).subtract((BigDecimal) before.get(key));
    }
}
