/*
 * Exercises the product form and its EFRIS product registration through MockMvc, then checks the
 * saved product through the repository. productForm posts the same fields the form submits, so
 * each test varies only the code, name, commodity category, price and unit. pce supplies the
 * seeded unit whose EFRIS code is PCE. With EFRIS on, registration requests go to the mock REST
 * server, which is reset between scenarios, and the product's sync status and message record each
 * outcome. The last test covers the commodity-code search endpoint and a second run of its loader.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.config.EfrisCommodityCodeLoader;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.Unit;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.EfrisCommodityCodeRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.result.JsonPathResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** Product form, save with validation, EFRIS registration, commodity-code search. */
class ProductsTest extends AppTestSupport {

    /** The gateway's acceptance: return state 00 and one "00" line per product. */
    private static final String OK = "{\"data\":\"{\\\"returnStateInfo\\\":"
            + "{\\\"returnCode\\\":\\\"00\\\",\\\"returnMessage\\\":\\\"SUCCESS\\\"},"
            + "\\\"content\\\":[{\\\"returnCode\\\":\\\"00\\\",\\\"returnMessage\\\":\\\"SUCCESS\\\"}]}\"}";
    /**
     * A partial failure: the overall return code is 45, with one per-product line coded 602. Both
     * texts must reach the stored sync message.
     */
    private static final String REJECTED = "{\"data\":\"{\\\"returnStateInfo\\\":"
            + "{\\\"returnCode\\\":\\\"45\\\",\\\"returnMessage\\\":\\\"Partial failure\\\"},"
            + "\\\"content\\\":[{\\\"returnCode\\\":\\\"602\\\",\\\"returnMessage\\\":\\\"goodsCode unknown\\\"}]}\"}";

    @Autowired EfrisCommodityCodeRepository commodityCodeRepository;
    /**
     * Run a second time directly, to check that it adds no rows.
     */
    @Autowired EfrisCommodityCodeLoader commodityCodeLoader;
    /**
     * Finds the seeded Beverages category that every posted form selects.
     */
    @Autowired CategoryRepository categoryRepository;

    @Test
    void newFormPrefillsTenDigitCodeAndMissingNameReshowsFormWithTypedValues() throws Exception {
        profile(false);
        // The new-product form prefills a ten-digit code that no product uses yet.
        Product fresh = (Product) mvc.perform(get("/products/new").with(admin()))
                .andExpect(view().name("products/form"))
                .andReturn().getModelAndView().getModel().get("product");
        assertThat(fresh.getCode()).matches("\\d{10}");
        assertThat(productRepository.existsByCode(fresh.getCode())).isFalse();

        // Codes are T plus a unique suffix, which keeps them apart from the ten-digit generated
        // codes and from codes made in other tests.
        String code = "T" + unique();
        // A blank name fails validation. The form is shown again with a 200 and a field error on
        // name, the dropdown lists are restored, and the typed code, price and unit are kept.
        // Nothing is saved.
        Product shown = (Product) mvc.perform(productForm(code, "", null, "4500", pce()))
                .andExpect(status().isOk())
                .andExpect(view().name("products/form"))
                .andExpect(model().attributeHasFieldErrors("product", "name"))
                .andExpect(model().attributeExists("categories", "units"))
                .andReturn().getModelAndView().getModel().get("product");
        assertThat(shown.getCode()).isEqualTo(code);
        assertThat(shown.getSellingPrice()).isEqualByComparingTo("4500");
        assertThat(shown.getUnit().getEfrisUnitCode()).isEqualTo("PCE");
        assertThat(productRepository.existsByCode(code)).isFalse();
    }

    @Test
    void productWithCommodityCodeIsRegisteredThenModifiedOnEditAndRejectionIsFailed() throws Exception {
        // EFRIS is on for this test and is switched off again at its end.
        profile(true);
        String code = "T" + unique();
        // A first registration is operation 101. It sends the product code as goodsCode, along
        // with the category, the unit's EFRIS code and the price as text.
        server.expect(requestTo(EFRIS + "/product")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.operationType").value("101"))
                .andExpect(jsonPath("$.products[0].goodsCode").value(code))
                .andExpect(jsonPath("$.products[0].commodityCategoryId").value("50202306"))
                .andExpect(jsonPath("$.products[0].measureUnit").value("PCE"))
                .andExpect(jsonPath("$.products[0].unitPrice").value("2000"))
                .andRespond(withSuccess(OK, MediaType.APPLICATION_JSON));
        // The save redirects to the list. The sync happens within this request, so verify right
        // after checks that the call was made.
        mvc.perform(productForm(code, "Soda " + code, "50202306", "2000", pce()))
                .andExpect(redirectedUrl("/products"));
        server.verify();
        Product saved = productRepository.findByCode(code).orElseThrow();
        // After acceptance the product is SYNCED, with its goods id set to the code and no
        // message.
        assertThat(saved.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.SYNCED);
        assertThat(saved.getEfrisGoodsId()).isEqualTo(code);
        assertThat(saved.getEfrisSyncMessage()).isNull();

        // The edit form posts id and efrisGoodsId back as hidden fields: the second sync modifies.
        server.reset();
        // Posting the same id and goods id as the edit form makes this call operation 102,
        // carrying the new name.
        server.expect(requestTo(EFRIS + "/product"))
                .andExpect(jsonPath("$.operationType").value("102"))
                .andExpect(jsonPath("$.products[0].goodsName").value("Soda renamed " + code))
                .andRespond(withSuccess(OK, MediaType.APPLICATION_JSON));
        mvc.perform(productForm(code, "Soda renamed " + code, "50202306", "2000", pce())
                        .param("id", saved.getId().toString()).param("efrisGoodsId", code))
                .andExpect(redirectedUrl("/products"));
        server.verify();
        Product edited = productRepository.findById(saved.getId()).orElseThrow();
        assertThat(edited.getName()).isEqualTo("Soda renamed " + code);
        assertThat(edited.getEfrisGoodsId()).isEqualTo(code);
        assertThat(edited.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.SYNCED);

        // A rejection by URA leaves the product FAILED with the code and the line message.
        server.reset();
        server.expect(requestTo(EFRIS + "/product"))
                .andRespond(withSuccess(REJECTED, MediaType.APPLICATION_JSON));
        // The save still redirects: the product row is stored, and only its sync status shows the
        // refusal.
        mvc.perform(productForm(code, "Soda renamed " + code, "50202306", "2100", pce())
                        .param("id", saved.getId().toString()).param("efrisGoodsId", code))
                .andExpect(redirectedUrl("/products"));
        server.verify();
        Product failed = productRepository.findById(saved.getId()).orElseThrow();
        assertThat(failed.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.FAILED);
        // Both levels of the answer end up in the message: the overall code 45 with its text, and
        // the line's text.
        assertThat(failed.getEfrisSyncMessage()).contains("45").contains("Partial failure").contains("goodsCode unknown");
        // The goods id from the earlier registration survives the refused update.
        assertThat(failed.getEfrisGoodsId()).isEqualTo(code);
        profile(false);
    }

    @Test
    void productIsNotSentWithoutCommodityCategoryOrUnitCodeOrWhenEfrisIsOff() throws Exception {
        // EFRIS is on, yet neither of the first two products can be sent, so no expectation is
        // set.
        profile(true);
        String code = "T" + unique();
        // An empty commodity field counts as no category: the product is saved PENDING with a
        // reason and without a goods id.
        mvc.perform(productForm(code, "No category " + code, "", "1500", pce()))
                .andExpect(redirectedUrl("/products"));
        Product pending = productRepository.findByCode(code).orElseThrow();
        assertThat(pending.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.PENDING);
        assertThat(pending.getEfrisSyncMessage()).contains("no EFRIS commodity category");
        assertThat(pending.getEfrisGoodsId()).isNull();

        // A unit saved with a null EFRIS code gives the second PENDING reason, even with a
        // category set.
        Unit noCode = unitRepository.save(new Unit("Bundle " + unique(), null));
        String code2 = "T" + unique();
        mvc.perform(productForm(code2, "No unit code " + code2, "50202306", "1500", noCode))
                .andExpect(redirectedUrl("/products"));
        Product noUnit = productRepository.findByCode(code2).orElseThrow();
        assertThat(noUnit.getEfrisSyncStatus()).isEqualTo(EfrisSyncStatus.PENDING);
        assertThat(noUnit.getEfrisSyncMessage()).contains("no EFRIS measure unit code");

        // With EFRIS off, a complete product is marked NOT_APPLICABLE.
        profile(false);
        String code3 = "T" + unique();
        mvc.perform(productForm(code3, "Off " + code3, "50202306", "1500", pce())).andExpect(redirectedUrl("/products"));
        assertThat(productRepository.findByCode(code3).orElseThrow().getEfrisSyncStatus())
                .isEqualTo(EfrisSyncStatus.NOT_APPLICABLE);
        server.verify(); // no EFRIS call was made
    }

    @Test
    void commodityCodeSearchNeedsTwoCharactersAndLoaderDoesNotDuplicateRows() throws Exception {
        profile(false);
        // The query is trimmed, so " S " is a single character and the answer is an empty array.
        mvc.perform(get("/api/efris-commodity-codes/search").param("q", " S ").with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().json("[]"));
        // A JSONPath filter yields a list, and value() accepts it only when the list has one
        // element. So exactly one result must have this code.
        mvc.perform(get("/api/efris-commodity-codes/search").param("q", "Soft").with(admin()))
                .andExpect(status().isOk())
                .andExpect(jsonPathOf("$[?(@.code == '50202306')].name").value("Soft drinks"))
                .andExpect(jsonPathOf("$[?(@.code == '50202306')].className").value("Non alcoholic beverages"));

        // Seed rows must already exist, and a second run of the loader must leave the count
        // unchanged.
        long before = commodityCodeRepository.count();
        assertThat(before).isPositive();
        commodityCodeLoader.run();
        assertThat(commodityCodeRepository.count()).isEqualTo(before);
    }

    /**
     * The static import jsonPath is taken by the client-side matcher for gateway requests, so the
     * MockMvc response matcher is reached through this wrapper.
     */
    private static JsonPathResultMatchers jsonPathOf(String expression) {
        return MockMvcResultMatchers.jsonPath(expression);
    }

    private Unit pce() {
        // Fails the test if the seed data holds no unit with EFRIS code PCE.
        return unitRepository.findFirstByEfrisUnitCode("PCE").orElseThrow();
    }

    /** The product form as it posts it, sent by the admin. */
    private MockHttpServletRequestBuilder productForm(String code, String name, String commodityId,
                                                      String price, Unit unit) {
        // The fixed fields are the Beverages category, cost 1000, the STANDARD tax rate, reorder
        // level 0 and active. _active is Spring's checkbox marker, which lets an unchecked box
        // bind as false.
        MockHttpServletRequestBuilder req = post("/products").with(admin()).with(csrf())
                .param("name", name).param("code", code)
                .param("category", categoryRepository.findByNameIgnoreCase("Beverages").orElseThrow().getId().toString())
                .param("unit", unit.getId().toString())
                .param("costPrice", "1000").param("sellingPrice", price)
                .param("taxRate", "STANDARD").param("reorderLevel", "0")
                .param("active", "true").param("_active", "on");
        // A null commodityId leaves the field out entirely, while an empty string sends it blank.
        if (commodityId != null) {
            req.param("efrisCommodityCategoryId", commodityId);
        }
        return req;
    }
}
