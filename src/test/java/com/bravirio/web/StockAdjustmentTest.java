/*
 * Posts stock-adjustment forms as an admin and checks the stock level, the ledger rows and the
 * EFRIS sync state that result. Stock is put in place with stockIn, adjustments are sent through
 * the adjust helper, and a saved adjustment's id is read from its redirect to
 * /stock-adjustments/{id}. While profile(true) is in force, the expected gateway call must be set
 * on server before the post, and verify() then checks that it came. Gateway answers are built by
 * wrapped in the gateway's envelope, with the result JSON held as a string under data.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockAdjustment;
import com.bravirio.entity.StockLedger;
import com.bravirio.repository.StockAdjustmentRepository;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** Stock decreases, their edit while unsynced with the ledger rebuilt, the EFRIS sync and retry. */
class StockAdjustmentTest extends AppTestSupport {

    @Autowired private StockAdjustmentRepository adjustmentRepository;
    @Autowired private StockLedgerRepository stockLedgerRepository;
    /**
     * Used only to escape the inner JSON text when building gateway answers.
     */
    @Autowired private ObjectMapper objectMapper;

    @Test
    void decreaseAboveStockIsRefusedAndAnEditRecalculatesStockAndLedgerBalances() throws Exception {
        profile(false);
        Product p = product("Flour " + unique(), "6000", "4500");
        stockIn(p, "20", "4500");

        // 25 is more than the 20 on hand, so the form comes back with status 200 and an error key
        // instead of a redirect.
        mvc.perform(adjust(post("/stock-adjustments"), p, "25"))
                .andExpect(status().isOk()).andExpect(view().name("stockadjustment/form"))
                .andExpect(model().attribute("itemsError", "stockadjustment.error.insufficientstock"));
        // Two rows of one product count together against the stock.
        mvc.perform(post("/stock-adjustments").with(admin()).with(csrf()).param("reason", "Damaged")
                        .param("items[0].product", p.getId().toString()).param("items[0].quantity", "15")
                        .param("items[1].product", p.getId().toString()).param("items[1].quantity", "10"))
                .andExpect(status().isOk())
                .andExpect(model().attribute("itemsError", "stockadjustment.error.insufficientstock"));
        // Both refused posts left the stock at the 20 received.
        assertThat(stock(p)).isEqualByComparingTo("20");

        String location = mvc.perform(adjust(post("/stock-adjustments"), p, "5"))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        // The new id is what follows /stock-adjustments/ in the redirect; any other target would
        // make Long.valueOf throw.
        Long id = Long.valueOf(location.substring("/stock-adjustments/".length()));
        // 20 − 5 = 15.
        assertThat(stock(p)).isEqualByComparingTo("15");

        // A later movement, so the edit has to rebuild the balance of a row after the old one.
        stockIn(p, "10", "4500");
        assertThat(stock(p)).isEqualByComparingTo("25");

        // While the adjustment is unsynced, its edit form opens; once synced, it redirects
        // instead, as the next test shows.
        mvc.perform(get(location + "/edit").with(admin()))
                .andExpect(status().isOk()).andExpect(view().name("stockadjustment/form"));
        // Posting to the adjustment's own URL updates it and redirects back there.
        mvc.perform(adjust(post(location), p, "8"))
                .andExpect(redirectedUrl(location));

        // The edit swaps the decrease of 5 for one of 8: 25 + 5 − 8 = 22.
        assertThat(stock(p)).isEqualByComparingTo("22");
        // Exactly one ledger row is left for the adjustment, now −8, so the old −5 row was
        // replaced and not kept beside the new one.
        assertThat(stockLedgerRepository.findByReferenceTypeAndReferenceId("ADJUSTMENT", id))
                .singleElement().satisfies(r -> assertThat(r.getQuantity()).isEqualByComparingTo("-8"));
        List<StockLedger> rows = stockLedgerRepository.findByProductOrderByCreatedAtAscIdAsc(p);
        // Before the edit the balances in order were 20, 15 and 25. Afterwards the −5 row is gone,
        // the later stock-in of 10 is rebuilt from 25 to 30, and the −8 row sorts last at 22.
        // BigDecimal::compareTo lets 30 and 30.00 count as equal.
        assertThat(rows).extracting(StockLedger::getBalanceAfter)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("20"), new BigDecimal("30"),
                        new BigDecimal("22"));
        // The newest balance and the product's stock level must agree.
        assertThat(rows.get(rows.size() - 1).getBalanceAfter()).isEqualByComparingTo(stock(p));
    }

    @Test
    void syncSendsOperation102AndFailedRetriedThenSyncedAdjustmentIsLocked() throws Exception {
        profile(false);
        Product p = product("Oil " + unique(), "9000", "7000");
        stockIn(p, "10", "7000");
        // The stock is received while sync is off, so it needs no gateway call; sync is switched
        // on only for the adjustment.
        profile(true);

        server.expect(requestTo(EFRIS + "/stock-in"))
                .andRespond(withSuccess(wrapped("\"45\"", "Partial failure",
                        "[{\"returnCode\":\"2076\",\"returnMessage\":\"stock is not enough\"}]"),
                        MediaType.APPLICATION_JSON));
        String location = mvc.perform(adjust(post("/stock-adjustments"), p, "4"))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        server.verify();
        Long id = Long.valueOf(location.substring("/stock-adjustments/".length()));
        StockAdjustment failed = adjustmentRepository.findById(id).orElseThrow();
        assertThat(failed.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.FAILED);
        assertThat(failed.getEfrisSyncMessage()).contains("stock is not enough");

        // reset drops the expectation already met, so a new one can be set for the retry.
        server.reset();
        // The retry must send a decrease: operation 102 with adjustType 101, the product's code, a
        // quantity of 4 and a unit price of 7000. The patterns also accept trailing zeros, such as
        // 4.00, in case the amounts are written with a scale.
        server.expect(requestTo(EFRIS + "/stock-in"))
                .andExpect(jsonPath("$.goodsStockIn.operationType").value("102"))
                .andExpect(jsonPath("$.goodsStockIn.adjustType").value("101"))
                .andExpect(jsonPath("$.goodsStockInItem[0].goodsCode").value(p.getCode()))
                .andExpect(jsonPath("$.goodsStockInItem[0].quantity").value(matchesPattern("4(\\.0+)?")))
                .andExpect(jsonPath("$.goodsStockInItem[0].unitPrice").value(matchesPattern("7000(\\.0+)?")))
                .andRespond(withSuccess(wrapped("\"00\"", "SUCCESS", "null"), MediaType.APPLICATION_JSON));
        mvc.perform(post(location + "/retry").with(admin()).with(csrf())).andExpect(redirectedUrl(location));
        server.verify();
        assertThat(adjustmentRepository.findById(id).orElseThrow().getEfrisSyncStatus())
                .isEqualTo(EfrisSyncStatus.SYNCED);
        // 10 − 4 = 6: the stock was taken when the adjustment was saved, and neither the failed
        // sync nor the retry took it again.
        assertThat(stock(p)).isEqualByComparingTo("6");

        // Once synced, neither the edit form nor a direct update may change it.
        mvc.perform(get(location + "/edit").with(admin())).andExpect(redirectedUrl(location));
        // A direct update to 1 is also turned back to the adjustment's page, and the stock still
        // shows 6.
        mvc.perform(adjust(post(location), p, "1")).andExpect(redirectedUrl(location));
        assertThat(stock(p)).isEqualByComparingTo("6");
        // Sync is switched off again for the tests that follow.
        profile(false);
    }

    @Test
    void adjustmentNumbersStayUniqueAfterAnAdjustmentIsRemoved() throws Exception {
        profile(false);
        Product p = product("Maize " + unique(), "2000", "1500");
        stockIn(p, "10", "1500");
        String first = mvc.perform(adjust(post("/stock-adjustments"), p, "1")).andReturn().getResponse().getRedirectedUrl();
        String second = mvc.perform(adjust(post("/stock-adjustments"), p, "1")).andReturn().getResponse().getRedirectedUrl();
        // The first of two adjustments is deleted straight from the repository, leaving one row. A
        // number worked out as the row count plus one would then repeat: 1 + 1 gives the second's
        // number again, so the third must get a number of its own.
        adjustmentRepository.deleteById(Long.valueOf(first.substring("/stock-adjustments/".length())));
        String third = mvc.perform(adjust(post("/stock-adjustments"), p, "1")).andReturn().getResponse().getRedirectedUrl();

        assertThat(number(third)).isNotEqualTo(number(second));
    }

    /**
     * Reads the stored adjustment number for the id at the end of a redirect location.
     */
    private String number(String location) {
        return adjustmentRepository.findById(Long.valueOf(location.substring("/stock-adjustments/".length())))
                .orElseThrow().getAdjustmentNumber();
    }

    /**
     * Fills a complete form as an admin with a CSRF token: a fixed date, reason Damaged, and one
     * row for the given product and quantity. The blank second row goes with every request, so
     * each call also checks that an empty row is skipped and not refused.
     */
    private MockHttpServletRequestBuilder adjust(MockHttpServletRequestBuilder request, Product p, String qty) {
        return request.with(admin()).with(csrf())
                .param("adjustmentDate", "2024-03-05").param("reason", "Damaged")
                .param("items[0].product", p.getId().toString()).param("items[0].quantity", qty)
                .param("items[1].product", "");
    }

    /**
     * code and content are put in as JSON literals, so a string code comes already quoted, as in
     * "\"45\"", and content may be null or an array. message goes between quotes without escaping,
     * so it must hold no double quote or backslash. The finished text is then escaped as the
     * string value of data.
     */
    private String wrapped(String code, String message, String content) throws Exception {
        String data = "{\"returnStateInfo\":{\"returnCode\":" + code + ",\"returnMessage\":\"" + message
                + "\"},\"content\":" + content + "}";
        return objectMapper.writeValueAsString(Map.of("data", data));
    }
}
