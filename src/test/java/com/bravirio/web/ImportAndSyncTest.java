/*
 * Drives the import endpoints under /settings/import through MockMvc as an admin with a CSRF
 * token, then checks their effect through repositories and the stock helper. Outbound calls to
 * EFRIS and the mobile portal are scripted on the mock REST server before each request, and
 * server.verify() then asserts that every scripted call was made. CSV uploads and the EFRIS pulls
 * report through a BatchImportResult in the importResult flash attribute, which result() reads
 * back, while the sync endpoints report through syncMessage or syncError. mobileProfile() sets the
 * TIN, key and portal URL that every portal expectation checks, and the @AfterEach hook clears the
 * key again.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.dto.BatchImportResult;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.repository.SupplierRepository;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/** CSV imports, the EFRIS goods pull and service reconcile, mobile sync. */
class ImportAndSyncTest extends AppTestSupport {

    /**
     * Base URL stored as the mobile portal URL, so every portal expectation is built from it.
     */
    private static final String PORTAL = "http://portal.test";
    private static final String KEY = "mobile-key-1";
    private static final String TIN = "1000077777";
    /**
     * Query suffix that portal() and the ExpectedCount expectations require on every portal call,
     * so the sync must pass the profile's TIN as the tin parameter.
     */
    private static final String Q = "?tin=" + TIN;
    /**
     * Exact flash text that both the mobile-sync and mobile-invoices endpoints must produce when
     * the profile lacks a TIN or key.
     */
    private static final String REFUSED = "Sync failed: TIN and Mobile API Key must be set in Business Setup first.";

    /**
     * The three repositories are used only to assert what the imports and syncs wrote.
     */
    @Autowired private StockLedgerRepository ledger;
    @Autowired private SaleRepository sales;
    @Autowired private SupplierRepository suppliers;

    /** A TIN left behind would make the licence check refuse for every other test. */
    @AfterEach
    void blankTinAndKey() {
        BusinessProfile p = profile(false);
        // The key is nulled on the profile returned by profile(false), and the save persists that
        // change for the next test.
        p.setMobileApiKey(null);
        profileRepository.save(p);
    }

    /**
     * Rows are numbered with the header as row 1, so the example is row 2, the nameless CSVB row
     * is 3, the known code is 4 and the bad price is 5. That gives one created, one skipped and
     * the two listed errors. A rejected row creates nothing and does not stop later rows.
     */
    @Test
    void productCsvImportCreatesRowsReportsBadRowsSkipsKnownCodesAndRefusesEmptyUpload() throws Exception {
        profile(false);
        String u = unique();
        Product known = product("Known csv " + u, "100", "50");
        String[] template = template("products");
        // The template's example row, with our own code and name, imports as it is.
        String[] example = template[1].split(",", -1);
        // The split limit of -1 keeps trailing empty fields, so the join rebuilds a row with every
        // template column; only the code and name are replaced.
        example[0] = "CSVA" + u;
        example[1] = "Csv Sugar " + u;
        String csv = template[0] + "\n" + String.join(",", example) + "\n"
                + "CSVB" + u + ",,,PCE,1,2,,,,\n"
                + known.getCode() + ",Renamed,,PCE,1,2,,,,\n"
                + "CSVC" + u + ",Bad price,,PCE,1,abc,,,,\n";

        BatchImportResult r = result(upload("products", csv));
        assertThat(r.getCreated()).isEqualTo(1);
        assertThat(r.getSkipped()).isEqualTo(1);
        assertThat(r.getErrors()).containsExactly("Row 3: name is required", "Row 5: invalid selling_price \"abc\"");
        Product imported = productRepository.findByCode("CSVA" + u).orElseThrow();
        assertThat(imported.getName()).isEqualTo("Csv Sugar " + u);
        // Category, unit and price come from the template's own example row, which shows that its
        // values import unchanged.
        assertThat(imported.getCategory().getName()).isEqualTo("Food & Groceries");
        assertThat(imported.getUnit().getName()).isEqualTo("Kilogram");
        assertThat(imported.getSellingPrice()).isEqualByComparingTo("5000");
        // A code that already exists is skipped, not updated, so the "Renamed" value never reaches
        // the stored product.
        assertThat(productRepository.findByCode(known.getCode()).orElseThrow().getName()).isEqualTo("Known csv " + u);

        // An empty body still redirects, but it sets importError instead of an importResult.
        upload("products", "").andExpect(flash().attribute("importError", "Please select a CSV file to upload."));
    }

    /**
     * Rows 2 and 3 share a date and a supplier name that differ only in letter case, so they fold
     * into one stock-in. Row 4 has an unknown code and row 5 has a zero quantity, and neither
     * stops the good rows.
     */
    @Test
    void stockInCsvImportGroupsRowsIntoOneStockInRaisesStockAndReportsBadRows() throws Exception {
        profile(false);
        String u = unique();
        Product a = product("Csv stock A " + u, "5000", "4000");
        Product b = product("Csv stock B " + u, "500", "250");
        String[] template = template("stockin");
        // The -1 limit keeps the empty trailing notes field, so example[4] is the date reused for
        // product B's row.
        String[] example = template[1].split(",", -1);   // code,12,4000,supplier,today,notes
        example[0] = a.getCode();
        example[3] = "Csv Supplier " + u;
        String csv = template[0] + "\n" + String.join(",", example) + "\n"
                + b.getCode() + ",3,250,csv supplier " + u + "," + example[4] + ",\n"
                + "NOPE" + u + ",1,1,,,\n"
                + a.getCode() + ",0,1,,,\n";

        BatchImportResult r = result(upload("stockin", csv));
        assertThat(r.getErrors()).containsExactly(
                "Row 4: unknown product code \"NOPE" + u + "\"", "Row 5: quantity must be greater than zero");
        // The count is of stock-ins, not rows: two good rows produce created = 1.
        assertThat(r.getCreated()).isEqualTo(1);   // same supplier and date: one stock-in
        assertThat(stock(a)).isEqualByComparingTo("12");
        assertThat(stock(b)).isEqualByComparingTo("3");
        // Ledger rows come oldest first by creation time and then id, so index 0 is this import's
        // movement for a product that held no stock before.
        StockLedger inA = ledger.findByProductOrderByCreatedAtAscIdAsc(a).get(0);
        StockLedger inB = ledger.findByProductOrderByCreatedAtAscIdAsc(b).get(0);
        assertThat(inA.getMovementType()).isEqualTo(StockMovementType.STOCK_IN);
        assertThat(inA.getUnitCost()).isEqualByComparingTo("4000");
        assertThat(inB.getMovementType()).isEqualTo(StockMovementType.STOCK_IN);
        // A shared reference id shows that both products' movements belong to the same stock-in.
        assertThat(inB.getReferenceId()).isEqualTo(inA.getReferenceId());
    }

    /**
     * Page 1 declares a pageCount of 2, so the pull must also ask for page 2. Its two new codes
     * are created, and the known code on page 2 is skipped with its name and stock left as they
     * were.
     */
    @Test
    void efrisGoodsPullImportsEveryPageWithOpeningStockAndSkipsKnownCodes() throws Exception {
        profile(false);
        String u = unique();
        Product known = product("Known pull " + u, "100", "50");
        // Tax rate 0.18 maps to STANDARD, and the record's stock of 25 becomes opening stock.
        // Service mark 101 with a "-" rate and an empty unit lands in the Services category.
        expectGoodsPage(1, 2, record("PG" + u, "5900", "0.18", "PCE", "25", "102")
                + "," + record("PS" + u, "30000", "-", "", "", "101"));
        expectGoodsPage(2, 2, record(known.getCode(), "1", "0.18", "PCE", "9", "102"));

        BatchImportResult r = result(mvc.perform(post("/settings/import/efris-goods").with(admin()).with(csrf())));
        server.verify();
        assertThat(r.getErrors()).isEmpty();
        assertThat(r.getCreated()).isEqualTo(2);
        assertThat(r.getSkipped()).isEqualTo(1);
        Product goods = productRepository.findByCode("PG" + u).orElseThrow();
        assertThat(goods.getName()).isEqualTo("Goods PG" + u);
        assertThat(goods.getSellingPrice()).isEqualByComparingTo("5900");
        assertThat(goods.getTaxRate()).isEqualTo(TaxRate.STANDARD);
        assertThat(goods.getUnit().getEfrisUnitCode()).isEqualTo("PCE");
        assertThat(stock(goods)).isEqualByComparingTo("25");
        Product service = productRepository.findByCode("PS" + u).orElseThrow();
        assertThat(service.getCategory().getName()).isEqualTo("Services");
        assertThat(service.isService()).isTrue();
        assertThat(productRepository.findByCode(known.getCode()).orElseThrow().getName()).isEqualTo("Known pull " + u);
        assertThat(stock(known)).isEqualByComparingTo("0");

        // A rejected query is reported against its page.
        server.reset();
        // reset() drops the earlier expectations so that this single rejection is the only answer.
        // A returnCode other than "00" turns into an error on the page's row, here page 1 and so
        // "Row 1".
        server.expect(requestTo(EFRIS + "/goods-query")).andRespond(withSuccess(
                "{\"returnStateInfo\":{\"returnCode\":\"45\",\"returnMessage\":\"Bad TIN\"}}", MediaType.APPLICATION_JSON));
        r = result(mvc.perform(post("/settings/import/efris-goods").with(admin()).with(csrf())));
        assertThat(r.getErrors()).containsExactly("Row 1: EFRIS rejected the query (code 45): Bad TIN");
    }

    /**
     * The portal lists three codes. Only the local product whose record has service mark 101 is
     * moved, giving updated = 1. The product marked 102 keeps its null category, and the unknown
     * PNONE code is not created, so created stays 0.
     */
    @Test
    void reconcileMovesOnlyServiceMarkedLocalProductsIntoServices() throws Exception {
        profile(false);
        String u = unique();
        Product consulting = product("Consulting " + u, "50000", "0");
        Product goods = product("Still goods " + u, "100", "50");
        expectGoodsPage(1, 1, record(consulting.getCode(), "50000", "0.18", "", "", "101")
                + "," + record(goods.getCode(), "100", "0.18", "PCE", "4", "102")
                + "," + record("PNONE" + u, "1", "0.18", "", "", "101"));

        BatchImportResult r = result(mvc.perform(post("/settings/import/efris-goods/reconcile-services")
                .with(admin()).with(csrf())));
        server.verify();
        assertThat(r.getUpdated()).isEqualTo(1);
        assertThat(r.getCreated()).isZero();
        Product moved = productRepository.findByCode(consulting.getCode()).orElseThrow();
        assertThat(moved.getCategory().getName()).isEqualTo("Services");
        assertThat(moved.isService()).isTrue();
        assertThat(productRepository.findByCode(goods.getCode()).orElseThrow().getCategory()).isNull();
        assertThat(productRepository.existsByCode("PNONE" + u)).isFalse();
    }

    /**
     * The expectations are declared in the order the name gives: profile, products and suppliers,
     * then the pending fetch, then one ack per replayed record. Each must carry the tin query, its
     * HTTP method and the API key header.
     */
    @Test
    void mobileSyncPushesCatalogueThenReplaysPendingSaleAndStockInAndAcksEach() throws Exception {
        profile(false);
        String u = unique();
        Product item = product("Mobile item " + u, "1000", "600");
        stockIn(item, "10", "600");
        mobileProfile();

        portal("/api/sync/profile", HttpMethod.POST).andExpect(jsonPath("$.businessName").value("Test Shop"))
                .andRespond(withSuccess());
        portal("/api/sync/products", HttpMethod.POST)
                .andExpect(content().string(containsString("\"code\":\"" + item.getCode() + "\"")))
                .andRespond(withSuccess());
        portal("/api/sync/suppliers", HttpMethod.POST).andRespond(withSuccess());
        // Sale 502 names a product that does not exist, so it must be acked FAILED with the error
        // message and not booked, while sale 501 and stock-in 601 are acked SYNCED.
        portal("/api/sync/pending", HttpMethod.GET).andRespond(withSuccess("{\"sales\":["
                + sale(501, "MOB-" + u, item.getCode(), 2, 1000) + "," + sale(502, "MOBX-" + u, "GONE" + u, 1, 1)
                + "],\"stockIns\":[{\"id\":601,\"supplierName\":\"Phone Supplier " + u + "\",\"items\":[{\"code\":\""
                + item.getCode() + "\",\"quantity\":5,\"unitCost\":600}]}]}", MediaType.APPLICATION_JSON));
        portal("/api/sync/ack", HttpMethod.POST).andExpect(jsonPath("$.id").value(501))
                .andExpect(jsonPath("$.type").value("SALE")).andExpect(jsonPath("$.status").value("SYNCED"))
                .andExpect(jsonPath("$.syncedRef").value("MOB-" + u)).andRespond(withSuccess());
        portal("/api/sync/ack", HttpMethod.POST).andExpect(jsonPath("$.id").value(502))
                .andExpect(jsonPath("$.status").value("FAILED"))
                .andExpect(jsonPath("$.errorMessage").value("Unknown product code: GONE" + u)).andRespond(withSuccess());
        portal("/api/sync/ack", HttpMethod.POST).andExpect(jsonPath("$.id").value(601))
                .andExpect(jsonPath("$.type").value("STOCK_IN")).andExpect(jsonPath("$.status").value("SYNCED"))
                .andExpect(jsonPath("$.syncedRef").value(startsWith("PO-"))).andRespond(withSuccess());

        mvc.perform(post("/settings/import/mobile-sync").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/settings/import"))
                .andExpect(flash().attributeExists("syncMessage"));
        server.verify();
        assertThat(sales.existsByInvoiceNumber("MOB-" + u)).isTrue();
        assertThat(sales.existsByInvoiceNumber("MOBX-" + u)).isFalse();
        assertThat(stock(item)).isEqualByComparingTo("13");   // 10 - 2 sold + 5 received
        // The stock-in's supplierName is enough for the sync to create a supplier with that name.
        assertThat(suppliers.findAll()).anyMatch(s -> s.getName().equals("Phone Supplier " + u));
    }

    /**
     * The portal returns the same pending sale on both runs, as if the first ack never arrived.
     * Both runs must ack it SYNCED with the same invoice number, yet stock drops only once: 10 - 2
     * = 8.
     */
    @Test
    void pendingSaleWhoseAckWasLostIsAckedAgainWithoutBookingItTwice() throws Exception {
        mobileProfile();
        String u = unique();
        Product item = product("Replayed item " + u, "1000", "600");
        stockIn(item, "10", "600");
        for (String path : new String[] {"/api/sync/profile", "/api/sync/products", "/api/sync/suppliers"}) {
            // ExpectedCount.twice() accepts each catalogue push once per run across the two sync
            // posts.
            server.expect(ExpectedCount.twice(), requestTo(PORTAL + path + Q)).andRespond(withSuccess());
        }
        server.expect(ExpectedCount.twice(), requestTo(PORTAL + "/api/sync/pending" + Q)).andRespond(withSuccess(
                "{\"sales\":[" + sale(701, "MOBR-" + u, item.getCode(), 2, 1000) + "]}", MediaType.APPLICATION_JSON));
        server.expect(ExpectedCount.twice(), requestTo(PORTAL + "/api/sync/ack" + Q))
                .andExpect(jsonPath("$.status").value("SYNCED")).andExpect(jsonPath("$.syncedRef").value("MOBR-" + u))
                .andRespond(withSuccess());

        mvc.perform(post("/settings/import/mobile-sync").with(admin()).with(csrf()));
        mvc.perform(post("/settings/import/mobile-sync").with(admin()).with(csrf()));
        server.verify();
        assertThat(stock(item)).isEqualByComparingTo("8");
    }

    /**
     * The first half runs before mobileProfile(), so both endpoints must refuse with the REFUSED
     * text while no portal expectation exists. Then the same invoice list is fetched twice: the
     * first import creates the sale, and the second skips it by invoice number, so stock goes 5 -
     * 1 = 4 only once.
     */
    @Test
    void mobileInvoicesAreImportedOnceAndBothSyncsRefuseWithoutTin() throws Exception {
        profile(false);
        String u = unique();
        Product item = product("Phone invoice item " + u, "700", "400");
        stockIn(item, "5", "400");

        mvc.perform(post("/settings/import/mobile-sync").with(admin()).with(csrf()))
                .andExpect(flash().attribute("syncError", REFUSED));
        mvc.perform(post("/settings/import/mobile-invoices").with(admin()).with(csrf()))
                .andExpect(flash().attribute("syncError", REFUSED));

        mobileProfile();
        server.expect(ExpectedCount.twice(), requestTo(PORTAL + "/api/sync/all-invoices" + Q))
                .andExpect(method(HttpMethod.GET)).andExpect(header("X-Mobile-Api-Key", KEY))
                .andRespond(withSuccess("[" + sale(801, "PHONE-" + u, item.getCode(), 1, 700) + "]",
                        MediaType.APPLICATION_JSON));
        BatchImportResult first = result(mvc.perform(post("/settings/import/mobile-invoices").with(admin()).with(csrf())));
        BatchImportResult second = result(mvc.perform(post("/settings/import/mobile-invoices").with(admin()).with(csrf())));
        server.verify();
        assertThat(first.getCreated()).isEqualTo(1);
        assertThat(second.getCreated()).isZero();
        assertThat(second.getSkipped()).isEqualTo(1);
        assertThat(sales.existsByInvoiceNumber("PHONE-" + u)).isTrue();
        assertThat(stock(item)).isEqualByComparingTo("4");
    }

    // --- helpers ---

    private String[] template(String kind) throws Exception {
        // The template response is split on newlines, so index 0 is the header and index 1 the
        // example row that the CSV tests edit.
        return mvc.perform(get("/settings/import/template/" + kind).with(admin())).andReturn()
                .getResponse().getContentAsString(StandardCharsets.UTF_8).split("\n");
    }

    private ResultActions upload(String kind, String csv) throws Exception {
        // The multipart field must be named "file". Every upload, empty or not, is expected to
        // redirect back to /settings/import.
        return mvc.perform(multipart("/settings/import/" + kind).file(new MockMultipartFile(
                        "file", kind + ".csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)))
                .with(admin()).with(csrf())).andExpect(redirectedUrl("/settings/import"));
    }

    private static BatchImportResult result(ResultActions actions) {
        // Fails the test with a labelled message when the flash holds no BatchImportResult, rather
        // than failing later with a ClassCastException or NullPointerException.
        Object r = actions.andReturn().getFlashMap().get("importResult");
        assertThat(r).as("importResult flash").isInstanceOf(BatchImportResult.class);
        return (BatchImportResult) r;
    }

    /** One page of the plain EFRIS goods-query answer. */
    private void expectGoodsPage(int pageNo, int pageCount, String records) {
        // Each expectation matches one request by the pageNo field in its JSON body, sent as a
        // string, and answers with return code "00". totalSize is always 3, whatever the records.
        server.expect(requestTo(EFRIS + "/goods-query")).andExpect(jsonPath("$.pageNo").value(String.valueOf(pageNo)))
                .andRespond(withSuccess(("{\"returnStateInfo\":{\"returnCode\":\"00\",\"returnMessage\":\"SUCCESS\"},"
                        + "\"content\":{\"page\":{\"pageNo\":%d,\"pageCount\":%d,\"totalSize\":3},\"records\":[%s]}}")
                        .formatted(pageNo, pageCount, records), MediaType.APPLICATION_JSON));
    }

    /**
     * Builds one goods-query record whose name is "Goods " plus the code through %1$s. Explicit
     * indexes do not advance the ordinary index, so the next %s still takes the price.
     */
    private static String record(String code, String price, String taxRate, String unit, String stock, String serviceMark) {
        return ("{\"goodsCode\":\"%s\",\"goodsName\":\"Goods %1$s\",\"unitPrice\":\"%s\",\"taxRate\":\"%s\","
                + "\"measureUnit\":\"%s\",\"stock\":\"%s\",\"serviceMark\":\"%s\"}")
                .formatted(code, price, taxRate, unit, stock, serviceMark);
    }

    /**
     * amountPaid is qty * price, so the sale is fully paid; sale(501, ..., 2, 1000) gives an
     * amountPaid of 2000.
     */
    private static String sale(long id, String invoice, String code, int qty, int price) {
        return ("{\"id\":%d,\"paymentMethod\":\"CASH\",\"amountPaid\":%d,\"invoiceNumber\":\"%s\","
                + "\"efrisStatus\":\"NOT_APPLICABLE\",\"items\":[{\"code\":\"%s\",\"quantity\":%d,\"unitPrice\":%d}]}")
                .formatted(id, qty * price, invoice, code, qty, price);
    }

    /**
     * Returns the expectation so callers can add body matchers and the response; the URL must
     * include the tin query and the X-Mobile-Api-Key header must equal KEY.
     */
    private ResponseActions portal(String path, HttpMethod httpMethod) {
        return server.expect(requestTo(PORTAL + path + Q)).andExpect(method(httpMethod))
                .andExpect(header("X-Mobile-Api-Key", KEY));
    }

    /** TIN, key and portal set for the sync only; the licence check is never called here. */
    private void mobileProfile() {
        BusinessProfile p = profile(false);
        p.setTin(TIN);
        p.setMobileApiKey(KEY);
        p.setMobilePortalUrl(PORTAL);
        profileRepository.save(p);
    }
}
