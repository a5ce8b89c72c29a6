/*
 * Posts stock-in forms and checks the stock, the purchase row, its ledger rows and the sync with
 * the EFRIS stock-in endpoint. Tests that expect a gateway call switch sync on with profile(true),
 * set the expected request on server, post, then call verify(), and each of them ends with
 * profile(false). Answers come from the two wrapped methods, the short one for a success with code
 * 00. A purchase id is read from the redirect to /stock-in/{id} or taken from the Purchase that
 * stockIn returns.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.repository.StockLedgerRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** Stock-in of several lines, its ledger rows, the EFRIS stock-in and its retry. */
class StockInTest extends AppTestSupport {

    @Autowired private PurchaseRepository purchaseRepository;
    @Autowired private StockLedgerRepository stockLedgerRepository;
    @Autowired private ObjectMapper objectMapper;

    @Test
    void twoLineStockInRaisesStockPostsLedgerWithCostAndIsSentToEfris() throws Exception {
        profile(true);
        Product a = product("Rice " + unique(), "5000", "4000");
        Product b = product("Salt " + unique(), "1000", "700");
        // The request must be a POST marked operation 101, with the lines in the order the form
        // sent them, a before b, and a quantity of 5 on the first line.
        server.expect(requestTo(EFRIS + "/stock-in")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.goodsStockIn.operationType").value("101"))
                .andExpect(jsonPath("$.goodsStockInItem[0].goodsCode").value(a.getCode()))
                .andExpect(jsonPath("$.goodsStockInItem[1].goodsCode").value(b.getCode()))
                .andExpect(jsonPath("$.goodsStockInItem[0].quantity").value("5"))
                .andRespond(withSuccess(wrapped("null"), MediaType.APPLICATION_JSON));

        // The third row has no product and must be dropped. The unit costs 4100 and 650 are values
        // posted with the form, which the ledger must keep.
        String location = mvc.perform(post("/stock-in").with(admin()).with(csrf())
                        .param("purchaseDate", "2024-03-05")
                        .param("items[0].product", a.getId().toString())
                        .param("items[0].quantity", "5").param("items[0].unitCost", "4100")
                        .param("items[1].product", b.getId().toString())
                        .param("items[1].quantity", "3").param("items[1].unitCost", "650")
                        .param("items[2].product", ""))
                .andExpect(status().is3xxRedirection())
                .andReturn().getResponse().getRedirectedUrl();
        server.verify();
        Long id = Long.valueOf(location.substring("/stock-in/".length()));

        assertThat(stock(a)).isEqualByComparingTo("5");
        assertThat(stock(b)).isEqualByComparingTo("3");
        // Rows are found by the purchase they belong to and then picked by product, so the order
        // this query returns them in does not matter.
        List<StockLedger> rows = stockLedgerRepository.findByReferenceTypeAndReferenceId("PURCHASE", id);
        assertThat(rows).hasSize(2).allMatch(r -> r.getMovementType() == StockMovementType.STOCK_IN);
        StockLedger rowA = rows.stream().filter(r -> r.getProduct().getId().equals(a.getId())).findFirst().orElseThrow();
        StockLedger rowB = rows.stream().filter(r -> r.getProduct().getId().equals(b.getId())).findFirst().orElseThrow();
        assertThat(rowA.getUnitCost()).isEqualByComparingTo("4100");
        assertThat(rowB.getUnitCost()).isEqualByComparingTo("650");
        Purchase saved = purchaseRepository.findById(id).orElseThrow();
        assertThat(saved.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.SYNCED);
        // The total is the sum of quantity × unit cost: 5 × 4100 + 3 × 650 = 20500 + 1950 = 22450.
        assertThat(saved.getTotalAmount()).isEqualByComparingTo("22450");

        // The saved purchase's page renders.
        mvc.perform(get(location).with(admin())).andExpect(status().isOk()).andExpect(view().name("stockin/view"));
        profile(false);
    }

    @Test
    void rejectedStockInIsFailedWithTheLineMessageAndRetrySyncsIt() throws Exception {
        profile(true);
        Product p = product("Soap " + unique(), "3000", "2000");
        // A reply with top code 45 and line code 602 marks the stock-in as rejected. The purchase
        // is still saved, since stockIn returns it with an id, but its status is FAILED.
        server.expect(requestTo(EFRIS + "/stock-in"))
                .andRespond(withSuccess(wrapped("\"45\"", "Partial failure",
                        "[{\"returnCode\":\"602\",\"returnMessage\":\"goodsCode not registered\"}]"),
                        MediaType.APPLICATION_JSON));
        Purchase purchase = stockIn(p, "2", "2000");
        server.verify();
        Purchase failed = purchaseRepository.findById(purchase.getId()).orElseThrow();
        assertThat(failed.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.FAILED);
        // The stored message keeps both the top code and the line's own message.
        assertThat(failed.getEfrisSyncMessage()).contains("45").contains("goodsCode not registered");

        server.reset();
        // The retry resends the same product code and this time gets the success answer.
        server.expect(requestTo(EFRIS + "/stock-in"))
                .andExpect(jsonPath("$.goodsStockInItem[0].goodsCode").value(p.getCode()))
                .andRespond(withSuccess(wrapped("null"), MediaType.APPLICATION_JSON));
        mvc.perform(post("/stock-in/" + purchase.getId() + "/retry").with(admin()).with(csrf()))
                .andExpect(status().is3xxRedirection());
        server.verify();
        assertThat(purchaseRepository.findById(purchase.getId()).orElseThrow().getEfrisSyncStatus())
                .isEqualTo(EfrisSyncStatus.SYNCED);
        // The retry only re-sends; it must not receive the stock a second time.
        assertThat(stock(p)).isEqualByComparingTo("2");
        profile(false);
    }

    @Test
    void acceptedStockInWhoseAnswerHasNoContentIsSynced() throws Exception {
        profile(true);
        Product p = product("Beans " + unique(), "4000", "3000");
        // Here the answer has no content key at all, unlike wrapped("null"), which sends content
        // as null. With code 00, either form must count as synced.
        server.expect(requestTo(EFRIS + "/stock-in")).andRespond(withSuccess(objectMapper.writeValueAsString(Map.of(
                "data", "{\"returnStateInfo\":{\"returnCode\":\"00\",\"returnMessage\":\"SUCCESS\"}}")),
                MediaType.APPLICATION_JSON));
        Purchase purchase = stockIn(p, "2", "3000");
        server.verify();
        assertThat(purchaseRepository.findById(purchase.getId()).orElseThrow().getEfrisSyncStatus())
                .isEqualTo(EfrisSyncStatus.SYNCED);
        profile(false);
    }

    @Test
    void purchaseNumbersStayUniqueAfterAPurchaseIsRemoved() throws Exception {
        profile(false);
        Product p = product("Millet " + unique(), "3000", "2000");
        Purchase first = stockIn(p, "1", "2000");
        String second = stockIn(p, "1", "2000").getPurchaseNumber();
        // As with adjustments: after two purchases and the deletion of the first, one row is left,
        // so a number made from the count plus one would repeat the second's.
        purchaseRepository.deleteById(first.getId());

        assertThat(stockIn(p, "1", "2000").getPurchaseNumber()).isNotEqualTo(second);
    }

    @Test
    void stockInWithoutProductRowsOrWithZeroQuantityReshowsTheForm() throws Exception {
        profile(false);
        Product p = product("Sugar " + unique(), "4000", "3000");
        long before = purchaseRepository.count();

        // The only row has a quantity but no product, which counts as having no rows at all.
        mvc.perform(post("/stock-in").with(admin()).with(csrf())
                        .param("purchaseDate", "2024-03-05")
                        .param("items[0].product", "").param("items[0].quantity", "4"))
                .andExpect(status().isOk()).andExpect(view().name("stockin/form"))
                .andExpect(model().attribute("itemsError", "stockin.error.noitems"));

        // A row with a product and a quantity of 0 is refused as an invalid line instead of being
        // skipped.
        mvc.perform(post("/stock-in").with(admin()).with(csrf())
                        .param("purchaseDate", "2024-03-05")
                        .param("items[0].product", p.getId().toString())
                        .param("items[0].quantity", "0").param("items[0].unitCost", "3000"))
                .andExpect(status().isOk()).andExpect(view().name("stockin/form"))
                .andExpect(model().attribute("itemsError", "stockin.error.invaliditem"));

        // Neither refused post saved a purchase or moved the stock.
        assertThat(purchaseRepository.count()).isEqualTo(before);
        assertThat(stock(p)).isEqualByComparingTo(BigDecimal.ZERO);
    }

    /**
     * A success with code 00; content is given as a JSON literal, such as null.
     */
    private String wrapped(String content) throws Exception {
        return wrapped("\"00\"", "SUCCESS", content);
    }

    /**
     * Same envelope as in StockAdjustmentTest: code and content go in as JSON literals, message
     * unescaped between quotes, and the whole text is escaped as the string value of data.
     */
    private String wrapped(String code, String message, String content) throws Exception {
        String data = "{\"returnStateInfo\":{\"returnCode\":" + code + ",\"returnMessage\":\"" + message
                + "\"},\"content\":" + content + "}";
        return objectMapper.writeValueAsString(Map.of("data", data));
    }
}
