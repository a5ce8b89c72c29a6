/*
 * Drives the returns pages and POS checkout through MockMvc as an admin, then checks stock, stock
 * ledger rows and credit notes in their repositories. A sale is made by posting JSON to
 * /api/pos/checkout, and a return is posted against it as a form of item rows. A valid return
 * redirects to /returns/{id}, while a refused one re-renders returns/form with an itemsError code.
 * The stock figures trace how a pending return books its quantity back at once and how a reject
 * takes it out again. The last test scripts the shared mock server, expecting an invoice, then a
 * credit note, then a credit-note query, each verified and reset in turn.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteStatus;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** Returns against a sale, their limits, reject (stock reversed), approve (credit note), URA query. */
class ReturnTest extends AppTestSupport {

    @Autowired private CreditNoteRepository creditNoteRepository;
    @Autowired private SaleRepository saleRepository;
    @Autowired private StockLedgerRepository stockLedgerRepository;
    @Autowired private ObjectMapper objectMapper;

    @Test
    void returnLimitsReasonAndRejectReversesTheProvisionalStock() throws Exception {
        profile(false);
        Product p = returnable("Kettle ");
        // Ten are stocked in and four sold, so stock is 10 - 4 = 6.
        stockIn(p, "10", "20000");
        long saleId = sell(p, "4");
        assertThat(stock(p)).isEqualByComparingTo("6");

        // Returning 5 when only 4 were sold is refused with return.error.invalidqty, and an empty
        // reason code with return.error.reasonrequired. Both answer 200 with the form and leave
        // stock at 6.
        returnOf(saleId, p, "5", "101").andExpect(status().isOk()).andExpect(view().name("returns/form"))
                .andExpect(model().attribute("itemsError", "return.error.invalidqty"));
        returnOf(saleId, p, "2", "").andExpect(status().isOk())
                .andExpect(model().attribute("itemsError", "return.error.reasonrequired"));
        assertThat(stock(p)).isEqualByComparingTo("6");

        // A valid return of 3 is created pending and already books stock back (6 + 3 = 9) through
        // one RETURN_IN row referenced as CREDIT_NOTE with the return's id.
        long id = created(returnOf(saleId, p, "3", "102"));
        assertThat(stock(p)).isEqualByComparingTo("9");
        assertThat(stockLedgerRepository.findByReferenceTypeAndReferenceId("CREDIT_NOTE", id))
                .singleElement().satisfies(r -> {
                    assertThat(r.getMovementType()).isEqualTo(StockMovementType.RETURN_IN);
                    assertThat(r.getQuantity()).isEqualByComparingTo("3");
                });
        // A pending return already takes its quantity: only 1 of the 4 sold is left.
        returnOf(saleId, p, "2", "101")
                .andExpect(model().attribute("itemsError", "return.error.invalidqty"));

        // Rejecting adds a RETURN_OUT row beside the RETURN_IN instead of deleting it. Stock goes
        // back to 9 - 3 = 6, and the ledger keeps both rows.
        mvc.perform(post("/returns/" + id + "/reject").with(admin()).with(csrf()))
                .andExpect(status().is3xxRedirection());
        assertThat(stock(p)).isEqualByComparingTo("6");
        assertThat(stockLedgerRepository.findByReferenceTypeAndReferenceId("CREDIT_NOTE", id))
                .extracting(StockLedger::getMovementType)
                .containsExactlyInAnyOrder(StockMovementType.RETURN_IN, StockMovementType.RETURN_OUT);
        CreditNote rejected = creditNoteRepository.findById(id).orElseThrow();
        assertThat(rejected.getStatus()).isEqualTo(CreditNoteStatus.REJECTED);
        assertThat(rejected.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.NOT_APPLICABLE);

        // A rejected return frees its quantity again.
        created(returnOf(saleId, p, "4", "101"));
        assertThat(stock(p)).isEqualByComparingTo("10");
    }

    @Test
    void linesOfOneProductOnASaleAreReturnableTogether() throws Exception {
        profile(false);
        Product p = returnable("Nile Special ");
        stockIn(p, "10", "3000");
        // The product sits on two sale lines of 3 and 1, so the form reports 3 + 1 = 4 returnable
        // for it.
        long saleId = sell(p, "3", "1");
        assertThat(returnableOn(saleId, p)).isEqualByComparingTo("4");

        // Rows of the same product are summed before the limit check. Here 3 + 3 = 6 exceeds 4,
        // while 3 + 1 = 4 fits exactly and leaves 0.
        returnRows(saleId, p, "101", "3", "3")
                .andExpect(model().attribute("itemsError", "return.error.invalidqty"));
        created(returnRows(saleId, p, "101", "3", "1"));
        assertThat(returnableOn(saleId, p)).isEqualByComparingTo("0");
        // With nothing left, even one more unit is refused.
        returnOf(saleId, p, "1", "101")
                .andExpect(model().attribute("itemsError", "return.error.invalidqty"));
    }

    @Test
    void approvedReturnSendsTheCreditNoteAndTheUraQueryStoresItsNumber() throws Exception {
        profile(false);
        Product p = returnable("Blender ");
        stockIn(p, "5", "50000");
        // Stock is added while the profile is false. profile(true) is set before the sale, after
        // which checkout is expected to post one invoice to the mocked /invoice endpoint.
        profile(true);
        String invoiceNo = "3" + unique();
        // The invoice reply carries the invoice number and invoice id, and the sale stores the id
        // as its EFRIS invoice id.
        server.expect(requestTo(EFRIS + "/invoice"))
                .andRespond(withSuccess(wrapped("{\"basicInformation\":{\"invoiceNo\":\"" + invoiceNo
                        + "\",\"invoiceId\":\"ID" + invoiceNo + "\",\"antifakeCode\":\"AF1\"},"
                        + "\"summary\":{\"qrCode\":\"QR1\"}}"), MediaType.APPLICATION_JSON));
        long saleId = sell(p, "2");
        server.verify();
        assertThat(saleRepository.findById(saleId).orElseThrow().getEfrisInvoiceId()).isEqualTo("ID" + invoiceNo);

        long id = created(returnOf(saleId, p, "1", "101"));
        // Clears the invoice expectation so the credit-note expectation below stands on its own.
        server.reset();
        String referenceNo = "REF" + unique();
        // Approval must send a credit note that points at the original invoice id, invoice number
        // and reason code, with negative figures for 1 unit. The gross of -59000 is the product's
        // price, of which -9000 is tax and -50000 is net.
        server.expect(requestTo(EFRIS + "/credit-note"))
                .andExpect(jsonPath("$.oriInvoiceId").value("ID" + invoiceNo))
                .andExpect(jsonPath("$.creditNoteInfo.oriInvoiceNo").value(invoiceNo))
                .andExpect(jsonPath("$.creditNoteInfo.reasonCode").value("101"))
                .andExpect(jsonPath("$.goodsDetails[0].itemCode").value(p.getCode()))
                .andExpect(jsonPath("$.goodsDetails[0].qty").value(-1.0))
                .andExpect(jsonPath("$.summary.grossAmount").value(-59000.0))
                .andExpect(jsonPath("$.summary.taxAmount").value(-9000.0))
                .andExpect(jsonPath("$.summary.netAmount").value(-50000.0))
                .andRespond(withSuccess(wrapped("{\"referenceNo\":\"" + referenceNo + "\"}"),
                        MediaType.APPLICATION_JSON));
        // Approving stores the reply's reference number and marks the note SYNCED. Stock stays at
        // 5 - 2 + 1 = 4, because the pending return already booked the unit back.
        mvc.perform(post("/returns/" + id + "/approve").with(admin()).with(csrf()))
                .andExpect(status().is3xxRedirection());
        server.verify();
        CreditNote approved = creditNoteRepository.findById(id).orElseThrow();
        assertThat(approved.getStatus()).isEqualTo(CreditNoteStatus.APPROVED);
        assertThat(approved.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.SYNCED);
        assertThat(approved.getEfrisReferenceNo()).isEqualTo(referenceNo);
        assertThat(stock(p)).isEqualByComparingTo("4");

        server.reset();
        // The query reply comes without the data wrapper used above. Its one record's invoiceNo is
        // the credit-note number, which appears in the flash queryResult and is stored on the
        // credit note.
        server.expect(requestTo(EFRIS + "/credit-note-query"))
                .andExpect(jsonPath("$.referenceNo").value(referenceNo))
                .andRespond(withSuccess("{\"returnStateInfo\":{\"returnCode\":\"00\",\"returnMessage\":\"SUCCESS\"},"
                        + "\"content\":{\"page\":{\"pageNo\":1,\"pageCount\":1,\"totalSize\":1},\"records\":[{"
                        + "\"referenceNo\":\"" + referenceNo + "\",\"oriInvoiceNo\":\"" + invoiceNo
                        + "\",\"invoiceNo\":\"CN" + invoiceNo + "\",\"approveStatus\":\"101\"}]}}",
                        MediaType.APPLICATION_JSON));
        mvc.perform(post("/returns/" + id + "/query").with(admin()).with(csrf()))
                .andExpect(flash().attribute("queryResult", containsString("CN" + invoiceNo)));
        server.verify();
        assertThat(creditNoteRepository.findById(id).orElseThrow().getEfrisCreditNoteNo()).isEqualTo("CN" + invoiceNo);
        // Sets the profile back to false before the test ends.
        profile(false);
    }

    private Product returnable(String name) {
        // Each returnable product is priced 59000 and gets a commodity category id, then is saved
        // again.
        Product p = product(name + unique(), "59000", "40000");
        p.setEfrisCommodityCategoryId("52141500");
        return productRepository.save(p);
    }

    /**
     * Builds one checkout line per quantity for the same product; for example, sell(p, "3", "1")
     * posts two lines, with quantities 3 and 1. It pays in cash, with 1000000 paid, and returns
     * saleId from the JSON answer.
     */
    private long sell(Product p, String... quantities) throws Exception {
        StringJoiner items = new StringJoiner(",");
        for (String qty : quantities) {
            items.add("{\"productId\":" + p.getId() + ",\"quantity\":" + qty + "}");
        }
        String body = "{\"paymentMethod\":\"CASH\",\"amountPaid\":1000000,\"items\":[" + items + "]}";
        String answer = mvc.perform(post("/api/pos/checkout").with(admin()).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(answer).path("saleId").asLong();
    }

    private ResultActions returnOf(long saleId, Product p, String qty, String reasonCode) throws Exception {
        // Posts a return with a single row.
        return returnRows(saleId, p, reasonCode, qty);
    }

    /** One row of product p per quantity, as the form posts the rows of a product sold on several lines. */
    private ResultActions returnRows(long saleId, Product p, String reasonCode, String... quantities) throws Exception {
        // The free-text reason is posted empty every time, so an empty reasonCode leaves the
        // return with no reason at all.
        MockHttpServletRequestBuilder request = post("/returns").with(admin()).with(csrf())
                .param("originalSale", String.valueOf(saleId)).param("reasonCode", reasonCode).param("reason", "");
        // Rows are indexed items[0], items[1] and so on, so the form binds them as a list.
        for (int i = 0; i < quantities.length; i++) {
            request.param("items[" + i + "].product", p.getId().toString()).param("items[" + i + "].quantity", quantities[i]);
        }
        return mvc.perform(request);
    }

    private BigDecimal returnableOn(long saleId, Product p) throws Exception {
        // Reads the remaining map that the new-return form builds for the sale, keyed by product
        // id.
        Map<?, ?> remaining = (Map<?, ?>) mvc.perform(get("/returns/new").with(admin())
                        .param("saleId", String.valueOf(saleId)))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("remaining");
        return (BigDecimal) remaining.get(p.getId());
    }

    private long created(ResultActions result) throws Exception {
        // A created return redirects to /returns/{id}, and the id is parsed from that URL. The
        // test fails if the answer is not a redirect.
        String location = result.andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        return Long.parseLong(location.substring("/returns/".length()));
    }

    private String wrapped(String content) throws Exception {
        // Puts the content under a returnStateInfo with code 00, then serialises that whole text
        // as the string value of a "data" field. The body is {"data":"..."} with the inner JSON
        // escaped.
        String data = "{\"returnStateInfo\":{\"returnCode\":\"00\",\"returnMessage\":\"SUCCESS\"},\"content\":"
                + content + "}";
        return objectMapper.writeValueAsString(Map.of("data", data));
    }
}
