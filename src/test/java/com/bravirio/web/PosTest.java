/*
 * Drives the point-of-sale endpoints through MockMvc as the admin user, then reads back the stored
 * sales, stock ledger, customer balances and held orders through the repositories. Each test first
 * sets the EFRIS switch with profile. It then creates uniquely named products and stock through
 * the shared support methods, builds JSON bodies with line and body, and posts them through
 * checkout. Gateway calls go to the mock REST server: its expectations are set before the checkout
 * that triggers them and verified after it. The EFRIS test restores profile(false) in a finally
 * block, so a failed assertion does not leave the gateway switched on for later tests.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.dto.pos.PosProductDto;
import com.bravirio.entity.Customer;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.CustomerRepository;
import com.bravirio.repository.HeldSaleRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The POS screen, checkout with VAT and stock, EFRIS fiscalisation, credit, held sales, receipt. */
class PosTest extends AppTestSupport {

    /**
     * Repositories used to read back what the endpoints stored, so the assertions cover database
     * state as well as the JSON answers.
     */
    @Autowired SaleRepository saleRepository;
    @Autowired StockLedgerRepository ledgerRepository;
    @Autowired CustomerRepository customerRepository;
    @Autowired HeldSaleRepository heldSaleRepository;
    /**
     * Wraps reads that walk a sale's item collection in a transaction, as in the first test.
     */
    @Autowired TransactionTemplate tx;
    /**
     * The context's own ObjectMapper, so request bodies are written and responses parsed with the
     * same Jackson setup the controllers use.
     */
    @Autowired ObjectMapper json;

    @Test
    void posPageCheckoutOfTwoLinesStoresVatSplitLowersStockAndReceiptPrints() throws Exception {
        // EFRIS is off, so the sale comes back NOT_APPLICABLE and the mock server expects no
        // request.
        profile(false);
        // Prices include 18% VAT: a shirt at 5900 is 5000 net plus 900 VAT, and the soap at 1180
        // is 1000 plus 180.
        Product shirt = product("Shirt " + unique(), "5900", "3000");
        Product soap = product("Soap " + unique(), "1180", "500");
        stockIn(shirt, "5", "3000");
        stockIn(soap, "3", "500");

        // The page's products model attribute is the grid the cashier sees, and its stock must
        // show the 5 units just stocked in.
        @SuppressWarnings("unchecked")
        List<PosProductDto> grid = (List<PosProductDto>) mvc.perform(get("/pos").with(admin()))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("products");
        // Filtered by id because the grid may also list other products in the same database.
        assertThat(grid).filteredOn(p -> p.id.equals(shirt.getId())).singleElement()
                .satisfies(p -> assertThat(p.stock).isEqualByComparingTo("5"));

        // Two shirts at 5900 plus one soap at 1180 make 12980, so paying 13000 leaves 20 change.
        // Only the shirt line carries modifiers.
        JsonNode answer = read(checkout(body("CASH", "13000", null,
                line(shirt, "2", "[{\"name\":\"Large\"}]"), line(soap, "1", null)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        String invoice = answer.get("invoiceNumber").asText();
        // The invoice number is INV- followed by exactly five digits.
        assertThat(invoice).matches("INV-\\d{5}");
        assertThat(answer.get("grandTotal").decimalValue()).isEqualByComparingTo("12980");
        assertThat(answer.get("changeDue").decimalValue()).isEqualByComparingTo("20");
        assertThat(answer.get("efrisSyncStatus").asText()).isEqualTo("NOT_APPLICABLE");

        Long saleId = answer.get("saleId").asLong();
        Sale sale = saleRepository.findById(saleId).orElseThrow();
        assertThat(sale.getInvoiceNumber()).isEqualTo(invoice);
        // Tax is taken out of the inclusive total: 12980 / 1.18 = 11000 net, which leaves 1980
        // VAT.
        assertThat(sale.getGrandTotal()).isEqualByComparingTo("12980");
        assertThat(sale.getTaxTotal()).isEqualByComparingTo("1980");
        assertThat(sale.getSubtotal()).isEqualByComparingTo("11000");
        // No customerId was sent, so the sale is attached to the walk-in customer.
        assertThat(sale.getCustomer().getName()).isEqualTo("Walk-in Customer");
        // The items are iterated inside a transaction, so the collection can still be loaded after
        // findById has returned.
        List<String> modifiers = tx.execute(s -> {
            List<String> out = new ArrayList<>();
            for (SaleItem i : saleRepository.findById(saleId).orElseThrow().getItems()) {
                out.add(i.getModifiersJson());
            }
            return out;
        });
        // Line order is kept: the shirt's modifier JSON is stored as sent, and the soap line, sent
        // with null, stays null.
        assertThat(modifiers).containsExactly("[{\"name\":\"Large\"}]", null);

        // 5 - 2 = 3 shirts and 3 - 1 = 2 soaps remain.
        assertThat(stock(shirt)).isEqualByComparingTo("3");
        assertThat(stock(soap)).isEqualByComparingTo("2");
        // Each cart line writes one STOCK_OUT ledger row, tied to the sale by reference type SALE
        // and the sale id, with a negative quantity.
        List<StockLedger> rows = ledgerRepository.findByReferenceTypeAndReferenceId("SALE", saleId);
        assertThat(rows).hasSize(2).allMatch(r -> r.getMovementType() == StockMovementType.STOCK_OUT);
        assertThat(rows).extracting(r -> r.getQuantity().intValue()).containsExactlyInAnyOrder(-2, -1);

        // The receipt page renders the stored invoice number and the line names.
        mvc.perform(get("/pos/receipt/" + saleId).with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(invoice)))
                .andExpect(content().string(containsString(shirt.getName())));
    }

    @Test
    void emptyCartAndOverStockAreRefusedButExactStockSells() throws Exception {
        profile(false);
        Product tea = product("Tea " + unique(), "2000", "800");
        stockIn(tea, "3", "800");
        // The exact error text. It names the 3 units on hand, and stock must still be 3 after
        // every refused attempt.
        String shortage = "Not enough stock for \"" + tea.getName() + "\" - only 3 available.";

        // An items array with no lines is rejected with its own message.
        checkout("{\"paymentMethod\":\"CASH\",\"items\":[]}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("Cart is empty."));
        // 4 units requested against 3 in stock.
        checkout(body("CASH", "8000", null, line(tea, "4", null)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(shortage));
        // Two lines of one product (e.g. other modifiers) count together against the stock.
        checkout(body("CASH", "8000", null, line(tea, "2", "[]"), line(tea, "2", null)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(shortage));
        // Refused checkouts leave stock untouched, so nothing is reserved or partly deducted.
        assertThat(stock(tea)).isEqualByComparingTo("3");

        // Selling exactly the 3 on hand is allowed and brings stock to zero, so only a request
        // above stock is refused.
        checkout(body("CASH", "6000", null, line(tea, "3", null))).andExpect(status().isOk());
        assertThat(stock(tea)).isEqualByComparingTo("0");
    }

    @Test
    void invoiceNumbersStayUniqueAfterASaleIsRemoved() throws Exception {
        profile(false);
        Product pen = product("Pen " + unique(), "500", "200");
        stockIn(pen, "3", "200");
        // Two sales are made: the first one's id and the second one's invoice number are kept.
        long first = read(checkout(body("CASH", "500", null, line(pen, "1", null)))
                .andReturn().getResponse().getContentAsString()).get("saleId").asLong();
        String second = read(checkout(body("CASH", "500", null, line(pen, "1", null)))
                .andReturn().getResponse().getContentAsString()).get("invoiceNumber").asText();
        // After this delete there is one fewer sale than there was before the second checkout. A
        // number taken from a count of sales would therefore repeat the second invoice, and the
        // next checkout must not do that.
        saleRepository.deleteById(first);

        checkout(body("CASH", "500", null, line(pen, "1", null)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.invoiceNumber").value(not(second)));
    }

    @Test
    void creditSalePaidShortRaisesCustomerBalanceAndRoundsVat() throws Exception {
        profile(false);
        Product rice = product("Rice " + unique(), "1000", "600");
        stockIn(rice, "10", "600");
        // The customer starts out owing 500.
        Customer customer = new Customer();
        customer.setName("Debtor " + unique());
        customer.setBalance(new BigDecimal("500"));
        customer = customerRepository.save(customer);

        // A CREDIT sale of 1000 paid with 400 adds the unpaid 600 to the balance: 500 + 600 =
        // 1100, with no change due.
        JsonNode answer = read(checkout(body("CREDIT", "400", customer.getId(), line(rice, "1", null)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertThat(answer.get("changeDue").decimalValue()).isEqualByComparingTo("0");
        assertThat(customerRepository.findById(customer.getId()).orElseThrow().getBalance())
                .isEqualByComparingTo("1100");

        Sale sale = saleRepository.findById(answer.get("saleId").asLong()).orElseThrow();
        // The sale keeps the payment method and the chosen customer.
        assertThat(sale.getPaymentMethod()).isEqualTo(PaymentMethod.CREDIT);
        assertThat(sale.getCustomer().getId()).isEqualTo(customer.getId());
        // 1000 / 1.18 = 847.457.. -> net 847.46, tax is the remainder 152.54.
        assertThat(sale.getSubtotal()).isEqualByComparingTo("847.46");
        assertThat(sale.getTaxTotal()).isEqualByComparingTo("152.54");

        // A cash sale paid short does not touch the balance.
        checkout(body("CASH", "400", customer.getId(), line(rice, "1", null))).andExpect(status().isOk());
        assertThat(customerRepository.findById(customer.getId()).orElseThrow().getBalance())
                .isEqualByComparingTo("1100");
    }

    @Test
    void efrisInvoiceNumbersAreStoredAndRejectionLeavesSaleFailed() throws Exception {
        profile(false);
        Product juice = product("Juice " + unique(), "3540", "2000");
        // The product gets a commodity category id, which the invoice payload must carry as
        // goodsCategoryId.
        juice.setEfrisCommodityCategoryId("50202306");
        juice = productRepository.save(juice);
        stockIn(juice, "5", "2000");
        // EFRIS is switched on only after the product and its stock exist, and the mock server is
        // given only the invoice expectations below.
        profile(true);
        try {
            // The first invoice must be a POST whose first goods line carries the product's
            // category and unit PCE. The accepting answer returns the fiscal numbers inside the
            // wrapped data string.
            server.expect(requestTo(EFRIS + "/invoice")).andExpect(method(HttpMethod.POST))
                    .andExpect(MockRestRequestMatchers.jsonPath("$.goodsDetails[0].goodsCategoryId").value("50202306"))
                    .andExpect(MockRestRequestMatchers.jsonPath("$.goodsDetails[0].unit").value("PCE"))
                    .andRespond(withSuccess(wrapped("00", "SUCCESS",
                            "{\"basicInformation\":{\"invoiceNo\":\"FDN-7001\",\"invoiceId\":\"ID-7001\","
                                    + "\"antifakeCode\":\"AF7001\"},\"summary\":{\"qrCode\":\"QR-7001\"}}"),
                            MediaType.APPLICATION_JSON));
            JsonNode ok = read(checkout(body("CASH", "3540", null, line(juice, "1", null)))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            // The fiscal fields come from two parts of the content: invoiceNo, invoiceId and
            // antifakeCode from basicInformation, and qrCode from summary.
            assertThat(ok.get("efrisSyncStatus").asText()).isEqualTo("SYNCED");
            Sale synced = saleRepository.findById(ok.get("saleId").asLong()).orElseThrow();
            assertThat(synced.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.SYNCED);
            assertThat(synced.getEfrisInvoiceNo()).isEqualTo("FDN-7001");
            assertThat(synced.getEfrisInvoiceId()).isEqualTo("ID-7001");
            assertThat(synced.getEfrisAntifakeCode()).isEqualTo("AF7001");
            assertThat(synced.getEfrisQrCode()).isEqualTo("QR-7001");
            // The receipt shows the fiscal invoice number.
            mvc.perform(get("/pos/receipt/" + synced.getId()).with(admin()))
                    .andExpect(content().string(containsString("FDN-7001")));
            // Fails if the expected invoice request was not made.
            server.verify();

            // MockRestServiceServer will not accept new expectations once requests have been made
            // against it, so it is reset before the second scenario.
            server.reset();
            // A rejection with return code 2122, and null as the content.
            server.expect(requestTo(EFRIS + "/invoice"))
                    .andRespond(withSuccess(wrapped("2122", "Invalid goods", "null"), MediaType.APPLICATION_JSON));
            // The checkout still answers 200: the sale is kept, and only its sync status records
            // the refusal.
            JsonNode refused = read(checkout(body("CASH", "3540", null, line(juice, "1", null)))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            // The stored message joins the gateway's code and message in this fixed form.
            String message = "EFRIS rejected the submission (code 2122): Invalid goods";
            assertThat(refused.get("efrisSyncStatus").asText()).isEqualTo("FAILED");
            assertThat(refused.get("efrisSyncMessage").asText()).isEqualTo(message);
            Sale failed = saleRepository.findById(refused.get("saleId").asLong()).orElseThrow();
            assertThat(failed.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.FAILED);
            assertThat(failed.getEfrisSyncMessage()).isEqualTo(message);
            // A rejected sale stores no fiscal number.
            assertThat(failed.getEfrisInvoiceNo()).isNull();
            server.verify();
        } finally {
            // Runs even when an assertion above fails.
            profile(false);
        }
    }

    @Test
    void heldCartIsListedResumedWithItsLinesAndDiscardedAndUnknownIdIsRefused() throws Exception {
        // Bread is never stocked in, so holding and resuming a cart work without any stock.
        profile(false);
        Product bread = product("Bread " + unique(), "2500", "1500");
        Customer customer = new Customer();
        customer.setName("Holder " + unique());
        customer = customerRepository.save(customer);
        String note = "Table " + unique();

        // A held order takes the same line maps as checkout, plus a customer and a free-text note,
        // and no payment fields.
        Map<String, Object> hold = new LinkedHashMap<>();
        hold.put("customerId", customer.getId());
        hold.put("note", note);
        hold.put("items", List.of(line(bread, "2", null)));
        long id = read(mvc.perform(post("/api/pos/held").with(admin()).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(hold)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).get("id").asLong();

        JsonNode list = read(mvc.perform(get("/api/pos/held").with(admin()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // The list may contain other held orders, so this one is found by its id.
        JsonNode entry = null;
        for (JsonNode n : list) {
            if (n.get("id").asLong() == id) {
                entry = n;
            }
        }
        assertThat(entry).isNotNull();
        assertThat(entry.get("note").asText()).isEqualTo(note);
        assertThat(entry.get("customerName").asText()).isEqualTo(customer.getName());
        // itemCount counts lines, not units: one line of 2 breads gives 1. The total is 2 x 2500 =
        // 5000.
        assertThat(entry.get("itemCount").asInt()).isEqualTo(1);
        assertThat(entry.get("total").decimalValue()).isEqualByComparingTo("5000");

        // Resuming hands the cart back and deletes the held order.
        JsonNode resumed = read(mvc.perform(post("/api/pos/held/" + id + "/resume").with(admin()).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertThat(resumed.get("customerId").asLong()).isEqualTo(customer.getId());
        assertThat(resumed.get("items")).hasSize(1);
        assertThat(resumed.get("items").get(0).get("productId").asLong()).isEqualTo(bread.getId());
        // Quantity and price are parsed from text so the comparison ignores scale. The unit price
        // 2500 was not in the posted line, so it is filled in from the product's selling price.
        assertThat(new BigDecimal(resumed.get("items").get(0).get("quantity").asText())).isEqualByComparingTo("2");
        assertThat(new BigDecimal(resumed.get("items").get(0).get("unitPrice").asText())).isEqualByComparingTo("2500");
        assertThat(heldSaleRepository.existsById(id)).isFalse();

        // The order is gone, so resuming it a second time is a bad request.
        mvc.perform(post("/api/pos/held/" + id + "/resume").with(admin()).with(csrf()))
                .andExpect(status().isBadRequest());

        // A second hold from the same map gives a fresh id for the delete check.
        long other = read(mvc.perform(post("/api/pos/held").with(admin()).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(hold)))
                .andReturn().getResponse().getContentAsString()).get("id").asLong();
        mvc.perform(delete("/api/pos/held/" + other).with(admin()).with(csrf())).andExpect(status().isOk());
        assertThat(heldSaleRepository.existsById(other)).isFalse();
        // An unknown id is refused with a message that names it.
        mvc.perform(delete("/api/pos/held/999999").with(admin()).with(csrf()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Held order not found: 999999"));
    }

    // ---- helpers -------------------------------------------------------------------------

    private ResultActions checkout(String body) throws Exception {
        // Posts the raw JSON as admin with a CSRF token and returns the ResultActions, so each
        // caller adds its own expectations.
        return mvc.perform(post("/api/pos/checkout").with(admin()).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * One cart line in the shape the checkout and hold endpoints read. The quantity is built from
     * a string, so 2 carries no binary rounding, and a null modifiersJson is put into the map as
     * null.
     */
    private Map<String, Object> line(Product p, String qty, String modifiersJson) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("productId", p.getId());
        m.put("quantity", new BigDecimal(qty));
        m.put("modifiersJson", modifiersJson);
        return m;
    }

    @SafeVarargs
    private String body(String method, String paid, Long customerId, Map<String, Object>... lines) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("paymentMethod", method);
        m.put("amountPaid", new BigDecimal(paid));
        m.put("customerId", customerId);
        m.put("items", List.of(lines));
        return json.writeValueAsString(m);
    }

    /**
     * Parses a response body, turning the checked parse exception into an unchecked one that keeps
     * the cause.
     */
    private JsonNode read(String text) {
        try {
            return json.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A gateway answer: {"data":"{returnStateInfo..., content...}"}. */
    private String wrapped(String code, String message, String content) throws Exception {
        // The inner returnStateInfo and content JSON is built as text and then written as the
        // string value of data, so its quotes come out escaped. The content is inserted raw, for
        // example null for the refusal.
        String data = "{\"returnStateInfo\":{\"returnCode\":\"" + code + "\",\"returnMessage\":\"" + message
                + "\"},\"content\":" + content + "}";
        return json.writeValueAsString(Map.of("data", data));
    }
}
