/*
 * Checks the report pages and the URA invoice search by requesting them as admin and reading
 * values out of the MVC model. Figures are read before and after the test's own sales, returns and
 * purchases and compared with diff, so data left by other tests cancels out. Sales are made either
 * through SaleService.checkout in sale or through the POS checkout endpoint. The URA search goes
 * to the mock REST server, with EFRIS switched on only around that call.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.dto.efris.UraInvoiceRow;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteItem;
import com.bravirio.entity.Customer;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.User;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.service.CreditNoteService;
import com.bravirio.service.CustomerService;
import com.bravirio.service.SaleService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The report pages, profit and loss, balance sheet and the URA invoice search. */
class ReportPagesTest extends AppTestSupport {

    /**
     * Path suffixes under /reports; the empty one is the reports index.
     */
    private static final String[] PAGES = {
            "", "/efris-sync", "/products", "/stock", "/sales", "/product-sales", "/returns", "/customers",
            "/daily-sales", "/monthly-sales", "/yearly-sales", "/daily-tax", "/monthly-tax", "/yearly-tax",
            "/user-sales", "/logins", "/payment-methods", "/profit-loss", "/balance-sheet"};

    @Autowired SaleService saleService;
    @Autowired CreditNoteService creditNoteService;
    @Autowired CustomerService customerService;
    @Autowired PurchaseRepository purchaseRepository;

    /**
     * The ISO date of the run, used as both ends of the profit-and-loss range.
     */
    private final String today = LocalDate.now().toString();

    @Test
    void everyReportPageAnswersOkForAdmin() throws Exception {
        profile(false);
        Product p = product("Page " + unique(), "118", "40");
        // One stocked sale is made first, so pages that list sales have a row to render.
        stockIn(p, "5", "40");
        sale(p, "1");
        for (String page : PAGES) {
            mvc.perform(get("/reports" + page).with(admin())).andExpect(status().isOk());
        }
    }

    @Test
    void profitLossNetsReturnsAndVatAndSubtractsCogs() throws Exception {
        profile(false);
        String url = "/reports/profit-loss?from=" + today + "&to=" + today;
        // Totals before the test's own activity; only the differences are asserted.
        Map<String, Object> before = model(url);

        Product p = product("PL " + unique(), "118", "40");
        stockIn(p, "10", "40");
        // 3 sold at 118 make a gross of 354, of which 54 is VAT (354 / 1.18 = 300).
        Sale sale = sale(p, "3");
        User admin = userRepository.findByUsername("admin").orElseThrow();
        // A credit note returning 1 of the 3 units, with reason code 102, is created and then
        // approved by the admin. The assertions show the return counted at 118, so net revenue is
        // 354 - 118 = 236.
        CreditNote cn = new CreditNote();
        cn.setOriginalSale(sale);
        cn.setReasonCode("102");
        CreditNoteItem item = new CreditNoteItem();
        item.setProduct(p);
        item.setQuantity(BigDecimal.ONE);
        cn.getItems().add(item);
        creditNoteService.approve(creditNoteService.create(cn, admin).getId(), admin);

        Map<String, Object> after = model(url);
        // The credit note adds no sale to the count.
        assertThat((Integer) after.get("saleCount") - (Integer) before.get("saleCount")).isEqualTo(1);
        assertThat(diff(after, before, "grossRevenue")).isEqualByComparingTo("354");
        assertThat(diff(after, before, "totalReturns")).isEqualByComparingTo("118");
        assertThat(diff(after, before, "netRevenue")).isEqualByComparingTo("236");
        assertThat(diff(after, before, "netVat")).isEqualByComparingTo("36");       // 54 on the sale less 18 returned
        // 236 - 36 = 200 net of VAT.
        assertThat(diff(after, before, "netRevenueExVat")).isEqualByComparingTo("200");
        // Cost of goods is 3 x 40 = 120, the full quantity sold; the returned unit does not lower
        // it here. Gross profit is then 200 - 120 = 80, and with no other costs in the diff, net
        // profit is also 80.
        assertThat(diff(after, before, "cogs")).isEqualByComparingTo("120");
        assertThat(diff(after, before, "grossProfit")).isEqualByComparingTo("80");
        assertThat(diff(after, before, "netProfit")).isEqualByComparingTo("80");
    }

    @Test
    void balanceSheetCountsStockAtCostDebtorsAndOnlyUnpaidPurchases() throws Exception {
        profile(false);
        Map<String, Object> before = model("/reports/balance-sheet");

        Product owed = product("BS " + unique(), "118", "40");
        stockIn(owed, "10", "40");                                  // unpaid: 400 owed to the supplier
        Product settled = product("BS paid " + unique(), "60", "25");
        // stockIn returns the purchase, so it can be marked paid and saved again.
        Purchase paid = stockIn(settled, "4", "25");                // paid: 100 not owed
        paid.setPaid(true);
        purchaseRepository.save(paid);
        Customer customer = new Customer();
        customer.setName("Debtor " + unique());
        customer = customerService.save(customer);
        // One unit of owed is sold at 118 on credit with 18 paid, so the customer owes 100 and 9
        // units of owed remain.
        mvc.perform(post("/api/pos/checkout").with(admin()).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"items\":[{\"productId\":" + owed.getId() + ",\"quantity\":1}],"
                                + "\"paymentMethod\":\"CREDIT\",\"amountPaid\":18,\"customerId\":" + customer.getId() + "}"))
                .andExpect(status().isOk());

        Map<String, Object> after = model("/reports/balance-sheet");
        assertThat(diff(after, before, "stockAtCost")).isEqualByComparingTo("460");   // 9 x 40 + 4 x 25
        assertThat(diff(after, before, "debtors")).isEqualByComparingTo("100");
        // Assets are 460 + 100 = 560. Liabilities are only the unpaid 400, so net assets are 160.
        assertThat(diff(after, before, "totalAssets")).isEqualByComparingTo("560");
        assertThat(diff(after, before, "creditors")).isEqualByComparingTo("400");
        assertThat(diff(after, before, "totalLiabilities")).isEqualByComparingTo("400");
        assertThat(diff(after, before, "netAssets")).isEqualByComparingTo("160");
    }

    @Test
    @SuppressWarnings("unchecked")
    void uraSearchRefusesLongRangesAndGroupsInvoicesByDevice() throws Exception {
        profile(false);
        // With EFRIS off, the page answers with a not-configured message instead of querying.
        Map<String, Object> off = model("/ura-invoices?startDate=2024-01-01&endDate=2024-01-31");
        assertThat((String) off.get("queryMessage")).contains("EFRIS is not configured");

        profile(true);
        // Because 2024 is a leap year, 2024-01-01 to 2025-01-02 spans 367 days, which is refused.
        Map<String, Object> tooLong = model("/ura-invoices?startDate=2024-01-01&endDate=2025-01-02");
        assertThat(tooLong.get("querySuccess")).isEqualTo(false);
        assertThat((String) tooLong.get("queryMessage")).contains("cannot exceed one year");

        // A page of four records: two on DEV-1, one on DEV-2 and one with no deviceNo. This body
        // is not wrapped in a data string.
        String answer = "{\"returnStateInfo\":{\"returnCode\":\"00\",\"returnMessage\":\"SUCCESS\"},"
                + "\"content\":{\"page\":{\"pageNo\":1,\"pageCount\":1,\"totalSize\":4},\"records\":["
                + "{\"invoiceNo\":\"A1\",\"deviceNo\":\"DEV-1\",\"grossAmount\":118},"
                + "{\"invoiceNo\":\"B1\",\"deviceNo\":\"DEV-2\"},"
                + "{\"invoiceNo\":\"A2\",\"deviceNo\":\"DEV-1\"},"
                + "{\"invoiceNo\":\"X1\"}]}}";
        // The blank invoiceNo parameter is left out of the request, the buyer TIN is passed on,
        // and queryType is 1.
        server.expect(requestTo(EFRIS + "/invoice-list-query"))
                .andExpect(jsonPath("$.startDate").value("2024-01-01"))
                .andExpect(jsonPath("$.endDate").value("2025-01-01"))
                .andExpect(jsonPath("$.buyerTin").value("1000999999"))
                .andExpect(jsonPath("$.invoiceNo").doesNotExist())
                .andExpect(jsonPath("$.queryType").value("1"))
                .andRespond(withSuccess(answer, MediaType.APPLICATION_JSON));
        // 366 days is still allowed.
        Map<String, Object> found = model("/ura-invoices?startDate=2024-01-01&endDate=2025-01-01&invoiceNo=&buyerTin=1000999999");
        server.verify();
        // Switched back off before the assertions on the model.
        profile(false);

        assertThat(found.get("querySuccess")).isEqualTo(true);
        // 4, as reported in the answer's page block.
        assertThat(found.get("totalSize")).isEqualTo(4);
        Map<String, List<UraInvoiceRow>> grouped = (Map<String, List<UraInvoiceRow>>) found.get("grouped");
        // Groups follow the order in which devices first appear. Records with no device go under
        // Unknown Device, which comes last here because X1 is the last record.
        assertThat(grouped.keySet()).containsExactly("DEV-1", "DEV-2", "Unknown Device");
        // Within a group, records keep the order of the answer.
        assertThat(grouped.get("DEV-1")).extracting(r -> r.invoiceNo).containsExactly("A1", "A2");
        assertThat(grouped.get("Unknown Device")).extracting(r -> r.invoiceNo).containsExactly("X1");
    }

    // ---- helpers ----

    /** A cash sale built as PosController builds it. */
    private Sale sale(Product product, String quantity) {
        Sale sale = new Sale();
        sale.setCashier(userRepository.findByUsername("admin").orElseThrow());
        sale.setPaymentMethod(PaymentMethod.CASH);
        SaleItem item = new SaleItem();
        item.setProduct(product);
        item.setQuantity(new BigDecimal(quantity));
        item.setUnitPrice(product.getSellingPrice());
        sale.getItems().add(item);
        // Paid exactly price x quantity, so no change is due. The sale goes through
        // SaleService.checkout without an HTTP request.
        sale.setAmountPaid(product.getSellingPrice().multiply(item.getQuantity()));
        return saleService.checkout(sale);
    }

    private Map<String, Object> model(String url) throws Exception {
        // Requires a 200 and returns the model the page was rendered from.
        return mvc.perform(get(url).with(admin())).andExpect(status().isOk())
                .andReturn().getModelAndView().getModel();
    }

    private static BigDecimal diff(Map<String, Object> after, Map<String, Object> before, String key) {
        // Casts both values to BigDecimal, so the key must hold a BigDecimal in both models.
        return ((BigDecimal) after.get(key)).subtract((BigDecimal) before.get(key));
    }
}
