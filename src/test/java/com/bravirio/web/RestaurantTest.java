/*
 * Drives the restaurant web flows through MockMvc as an admin. It checks the results both in the
 * repositories and in the models the pages render. Every test first turns on table service, open
 * tabs, menu modifiers and kitchen display, then builds its own products, tables and tabs with
 * names kept distinct by unique(). Tabs are opened, filled, settled and split by posting the same
 * forms a browser would, and the helpers read state back either inside a transaction or from the
 * /kitchen and /tables page models. Settling or splitting a tab is expected to hand the sale to
 * the POS as a held sale and free its table.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.DiningTable;
import com.bravirio.entity.ModifierGroup;
import com.bravirio.entity.Product;
import com.bravirio.entity.Tab;
import com.bravirio.entity.TabItem;
import com.bravirio.entity.TabStatus;
import com.bravirio.entity.TableStatus;
import com.bravirio.repository.DiningTableRepository;
import com.bravirio.repository.ModifierGroupRepository;
import com.bravirio.repository.TabRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Tables, tabs (items, modifiers, settle, split) and the kitchen display. */
class RestaurantTest extends AppTestSupport {

    @Autowired DiningTableRepository tableRepository;
    @Autowired TabRepository tabRepository;
    @Autowired ModifierGroupRepository groupRepository;
    /**
     * Used by items() so the tab's item collection is read while a transaction is open.
     */
    @Autowired TransactionTemplate tx;
    /**
     * Parses the JSON bodies of the POS held-sale endpoints.
     */
    @Autowired ObjectMapper json;

    @Test
    void tabOnTableSettlesIntoHeldSaleThatPosResumesAndFreesTable() throws Exception {
        restaurant();
        DiningTable table = table();
        Product soda = product("Soda " + unique(), "2500", "1000");
        String name = "Tab " + unique();

        // Opening the tab on a table marks the table OCCUPIED at once, before any item is added.
        Long tabId = openTab(name, table.getId());
        assertThat(tableRepository.findById(table.getId()).orElseThrow().getStatus()).isEqualTo(TableStatus.OCCUPIED);
        // The floor page's model holds activeTabByTable, a map from table id to that table's
        // active tab.
        Map<String, Object> floor = mvc.perform(get("/tables").with(admin()))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        assertThat(((Tab) ((Map<?, ?>) floor.get("activeTabByTable")).get(table.getId())).getId()).isEqualTo(tabId);

        // The post is answered normally; the refusal to settle an empty tab shows only as a flash
        // error.
        mvc.perform(post("/tabs/" + tabId + "/settle").with(admin()).with(csrf()))
                .andExpect(flash().attribute("error", "Cannot settle an empty tab."));

        addItem(tabId, soda, "2", null, null);
        // Settling redirects to /pos?resumeTab= followed by the held sale id. In the same step the
        // tab becomes SETTLED and the table AVAILABLE again.
        String target = mvc.perform(post("/tabs/" + tabId + "/settle").with(admin()).with(csrf()))
                .andExpect(redirectedUrlPattern("/pos?resumeTab=*"))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.SETTLED);
        assertThat(tableRepository.findById(table.getId()).orElseThrow().getStatus()).isEqualTo(TableStatus.AVAILABLE);

        // Everything after the first '=' in the redirect is the held sale id; for example
        // "/pos?resumeTab=42" gives "42".
        String heldId = target.substring(target.indexOf('=') + 1);
        // Resuming returns the held sale as JSON. Its note is "Tab: " plus the tab name, and its
        // single line keeps the tab's product, quantity 2 and unit price 2500.
        JsonNode resumed = json.readTree(mvc.perform(post("/api/pos/held/" + heldId + "/resume").with(admin()).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertThat(resumed.get("note").asText()).isEqualTo("Tab: " + name);
        assertThat(resumed.get("items")).hasSize(1);
        JsonNode line = resumed.get("items").get(0);
        assertThat(line.get("productId").asLong()).isEqualTo(soda.getId());
        // Quantity and price are compared as BigDecimal by value, so a scale difference such as
        // "2" against "2.00" still passes.
        assertThat(new BigDecimal(line.get("quantity").asText())).isEqualByComparingTo("2");
        assertThat(new BigDecimal(line.get("unitPrice").asText())).isEqualByComparingTo("2500");
    }

    /**
     * Lines merge only when the product matches, the modifier notes match after trimming, and the
     * existing line has not been served by the kitchen.
     */
    @Test
    void sameProductAndNoteMergeButDifferentNoteOrServedLineDoesNot() throws Exception {
        restaurant();
        Product beer = product("Beer " + unique(), "5000", "3000");
        Product burger = kitchenProduct("Burger " + unique(), "15000");
        Long tabId = openTab("Tab " + unique(), null);

        // "cold" and " cold " count as the same note, so the second post adds 2 to the first line
        // (1 + 2 = 3), while "warm" starts a second line.
        addItem(tabId, beer, "1", "cold", null);
        addItem(tabId, beer, "2", " cold ", null);
        addItem(tabId, beer, "1", "warm", null);
        // The index-based checks rely on items() returning lines in the tab's collection order.
        List<TabItem> items = items(tabId);
        assertThat(items).hasSize(2);
        assertThat(items.get(0).getQuantity()).isEqualByComparingTo("3");
        assertThat(items.get(1).getModifiersNote()).isEqualTo("warm");

        // The burger goes to the kitchen as the third line. Serving the tab marks its kitchen
        // lines served and moves the tab to SERVED.
        addItem(tabId, burger, "1", null, null);
        mvc.perform(post("/kitchen/tabs/" + tabId + "/serve").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/kitchen"));
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.SERVED);

        // A second burger after the first was served is a new pending line and reopens the tab.
        addItem(tabId, burger, "1", null, null);
        items = items(tabId);
        assertThat(items).hasSize(4);
        assertThat(items.get(2).isKitchenServed()).isTrue();
        assertThat(items.get(3).isKitchenServed()).isFalse();
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.OPEN);
        // Only the new pending burger is listed by the kitchen; the served one is not.
        assertThat(kitchenItems(tabId)).extracting(TabItem::getId).containsExactly(items.get(3).getId());
    }

    @Test
    void priceAdjustmentMustLieWithinTheProductsModifierRange() throws Exception {
        restaurant();
        Product coffee = product("Coffee " + unique(), "4000", "1000");
        // Size: pick one of +500 / +1500; Extras: any of +1000, +2000, -300.
        Long size = group("Size " + unique(), false, "500", "1500");
        Long extras = group("Extras " + unique(), true, "1000", "2000", "-300");
        // Both groups are assigned to the coffee in one post, with their ids joined by a comma.
        mvc.perform(post("/modifiers/products/" + coffee.getId() + "/assign").with(admin()).with(csrf())
                        .param("groupIds", size + "," + extras))
                .andExpect(redirectedUrl("/products/" + coffee.getId() + "/edit"));
        Long tabId = openTab("Tab " + unique(), null);

        // Range is -300 .. 1500 + 3000 = 4500.
        for (String bad : new String[] {"4600", "-400"}) {
            addItem(tabId, coffee, "1", "x", bad)
                    .andExpect(flash().attribute("error", "Invalid price adjustment."));
        }
        assertThat(items(tabId)).isEmpty();

        // 4500, the exact top, is accepted with no flash attribute, giving a unit price of 4000 +
        // 4500 = 8500. The note is accepted even though it names none of the "Opt ..." options.
        addItem(tabId, coffee, "1", "Large, Oat, Syrup", "4500")
                .andExpect(flash().attributeCount(0));
        // -300, the exact bottom, gives 4000 - 300 = 3700, and the differing notes keep the two
        // lines apart.
        addItem(tabId, coffee, "1", "No sugar", "-300");
        List<TabItem> items = items(tabId);
        assertThat(items).extracting(TabItem::getUnitPrice)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("8500"), new BigDecimal("3700"));
    }

    @Test
    void kitchenTicketShowsUntilServedAndSettlingWaitsForTheKitchen() throws Exception {
        restaurant();
        Product pizza = kitchenProduct("Pizza " + unique(), "30000");
        Product water = product("Water " + unique(), "1000", "500");
        Long tabId = openTab("Tab " + unique(), null);
        // Water is not sent to the kitchen, so the tab has no ticket yet and kitchenItems gives
        // null.
        addItem(tabId, water, "1", null, null);
        assertThat(kitchenItems(tabId)).isNull();

        addItem(tabId, pizza, "1", null, null);
        assertThat(kitchenItems(tabId)).extracting(i -> i.getProduct().getId()).containsExactly(pizza.getId());
        // A pending kitchen line blocks settling: the post redirects back to the tab with the
        // error and the tab stays OPEN.
        mvc.perform(post("/tabs/" + tabId + "/settle").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/tabs/" + tabId))
                .andExpect(flash().attribute("error",
                        "Cannot settle — order is still in the kitchen. Wait for the kitchen to mark it ready."));
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.OPEN);

        // Serving clears the ticket and moves the tab to SERVED.
        mvc.perform(post("/kitchen/tabs/" + tabId + "/serve").with(admin()).with(csrf()));
        assertThat(kitchenItems(tabId)).isNull();
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.SERVED);

        // Reopening sets the tab back to OPEN but brings no ticket back, because the pizza line
        // stays served. With nothing pending, the settle below goes through.
        mvc.perform(post("/kitchen/tabs/" + tabId + "/reopen").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/kitchen"));
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.OPEN);
        assertThat(kitchenItems(tabId)).isNull();

        mvc.perform(post("/tabs/" + tabId + "/settle").with(admin()).with(csrf()))
                .andExpect(redirectedUrlPattern("/pos?resumeTab=*"));
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.SETTLED);
    }

    @Test
    void splitIntoThreeMakesThreeHeldSalesOfAThirdEach() throws Exception {
        restaurant();
        Product wine = product("Wine " + unique(), "9000", "4000");
        DiningTable table = table();
        String name = "Tab " + unique();
        Long tabId = openTab(name, table.getId());
        // Three wines at 9000 make 27000. Splitting three ways gives three held sales, each with
        // one line totalling 9000.
        addItem(tabId, wine, "3", null, null);

        // A split redirects to the POS like a settle, and likewise settles the tab and frees the
        // table.
        mvc.perform(post("/tabs/" + tabId + "/split").with(admin()).with(csrf()).param("ways", "3"))
                .andExpect(redirectedUrlPattern("/pos?resumeTab=*"));
        assertThat(tabRepository.findById(tabId).orElseThrow().getStatus()).isEqualTo(TabStatus.SETTLED);
        assertThat(tableRepository.findById(table.getId()).orElseThrow().getStatus()).isEqualTo(TableStatus.AVAILABLE);

        // The held list also holds sales from other tests, so only notes ending in ": " plus this
        // tab's name are counted. Each note reads "Split k/3: " plus the name.
        JsonNode held = json.readTree(mvc.perform(get("/api/pos/held").with(admin()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        List<String> notes = new ArrayList<>();
        for (JsonNode h : held) {
            if (h.get("note").asText().endsWith(": " + name)) {
                notes.add(h.get("note").asText());
                assertThat(h.get("itemCount").asInt()).isEqualTo(1);
                assertThat(h.get("total").decimalValue()).isEqualByComparingTo("9000");
            }
        }
        assertThat(notes).containsExactlyInAnyOrder(
                "Split 1/3: " + name, "Split 2/3: " + name, "Split 3/3: " + name);
    }

    @Test
    void settledTabKeepsItsItemsAndTableAndSplitWaitsForTheKitchen() throws Exception {
        restaurant();
        DiningTable table = table();
        Product soda = product("Soda " + unique(), "2500", "1000");
        Long settled = openTab("Tab " + unique(), table.getId());
        addItem(settled, soda, "1", null, null);
        mvc.perform(post("/tabs/" + settled + "/settle").with(admin()).with(csrf()));
        // The item id is read after settling, which shows the settled tab still keeps its soda
        // line.
        Long itemId = items(settled).get(0).getId();
        // A second tab opens on the same table right after the first settles, so the table is
        // OCCUPIED again by this newer tab.
        Long next = openTab("Tab " + unique(), table.getId());

        // Removing an item from a settled tab is refused with a flash error.
        mvc.perform(post("/tabs/" + settled + "/items/" + itemId + "/remove").with(admin()).with(csrf()))
                .andExpect(flash().attribute("error", "Tab is already settled."));
        // Posting the settled tab's item id under the other tab's URL leaves the item in place, as
        // the next check shows.
        mvc.perform(post("/tabs/" + next + "/items/" + itemId + "/remove").with(admin()).with(csrf()));
        assertThat(items(settled)).hasSize(1);
        // Voiding is refused as well. The table stays OCCUPIED because of the newer tab, not the
        // settled one.
        mvc.perform(post("/tabs/" + settled + "/void").with(admin()).with(csrf()))
                .andExpect(flash().attribute("error", "Tab is already settled."));
        assertThat(tabRepository.findById(settled).orElseThrow().getStatus()).isEqualTo(TabStatus.SETTLED);
        assertThat(tableRepository.findById(table.getId()).orElseThrow().getStatus()).isEqualTo(TableStatus.OCCUPIED);

        // A pending kitchen line blocks a split the same way it blocks a settle: the post
        // redirects back to the tab and the status stays OPEN.
        addItem(next, kitchenProduct("Pizza " + unique(), "30000"), "1", null, null);
        mvc.perform(post("/tabs/" + next + "/split").with(admin()).with(csrf()).param("ways", "2"))
                .andExpect(redirectedUrl("/tabs/" + next));
        assertThat(tabRepository.findById(next).orElseThrow().getStatus()).isEqualTo(TabStatus.OPEN);
    }

    @Test
    void tablesAreAddedChangedAndRemovedFromTheFloorPlan() throws Exception {
        restaurant();
        // unique() must give digits that fit an int here, because it becomes the table number.
        int number = Integer.parseInt(unique());
        mvc.perform(post("/tables/manage").with(admin()).with(csrf())
                        .param("tableNumber", String.valueOf(number)).param("displayOrder", "1"))
                .andExpect(redirectedUrl("/tables/manage"))
                .andExpect(flash().attribute("success", "Table added."));
        // The add form gives back no id, so the new table is found by its number.
        DiningTable table = tableRepository.findAll().stream()
                .filter(t -> Integer.valueOf(number).equals(t.getTableNumber())).findFirst().orElseThrow();
        assertThat(table.getStatus()).isEqualTo(TableStatus.AVAILABLE);
        assertThat(floorPlan()).contains(table.getId());

        // The status is posted by its enum name, and RESERVED is stored as posted.
        mvc.perform(post("/tables/" + table.getId() + "/status").with(admin()).with(csrf()).param("status", "RESERVED"))
                .andExpect(redirectedUrl("/tables"));
        assertThat(tableRepository.findById(table.getId()).orElseThrow().getStatus()).isEqualTo(TableStatus.RESERVED);

        // Deleting drops the table from the floor plan while its row stays in the repository.
        mvc.perform(post("/tables/" + table.getId() + "/delete").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/tables/manage"));
        assertThat(floorPlan()).doesNotContain(table.getId());
        assertThat(tableRepository.findById(table.getId())).isPresent();
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private void restaurant() {
        // Turns on the four features these flows need on top of profile(false), then saves the
        // profile.
        BusinessProfile p = profile(false);
        p.setTableServiceEnabled(true);
        p.setOpenTabsEnabled(true);
        p.setMenuModifiersEnabled(true);
        p.setKitchenDisplayEnabled(true);
        profileRepository.save(p);
    }

    private DiningTable table() {
        DiningTable t = new DiningTable();
        // The number comes from unique() so each saved table gets its own number.
        t.setTableNumber(Integer.parseInt(unique()));
        return tableRepository.save(t);
    }

    private Product kitchenProduct(String name, String price) {
        Product p = product(name, price, "0");
        // Marks the product for the kitchen so its lines raise a kitchen ticket, then saves it
        // again.
        p.setSendToKitchen(true);
        return productRepository.save(p);
    }

    /**
     * Posts the new-tab form, adding tableId only when a table is given, and reads the tab id from
     * the /tabs/{id} redirect.
     */
    private Long openTab(String name, Long tableId) throws Exception {
        var req = post("/tabs/new").with(admin()).with(csrf()).param("tabName", name);
        if (tableId != null) req.param("tableId", String.valueOf(tableId));
        String url = mvc.perform(req).andExpect(redirectedUrlPattern("/tabs/*"))
                .andReturn().getResponse().getRedirectedUrl();
        return Long.valueOf(url.substring("/tabs/".length()));
    }

    /**
     * Checks only the redirect back to the tab, which happens both on success and on refusal.
     * Callers look at the flash attributes to tell the two apart.
     */
    private ResultActions addItem(Long tabId, Product p, String qty,
                                  String note, String adjustment) throws Exception {
        var req = post("/tabs/" + tabId + "/items").with(admin()).with(csrf())
                .param("productId", String.valueOf(p.getId())).param("quantity", qty);
        if (note != null) req.param("modifiersNote", note);
        if (adjustment != null) req.param("priceAdjustment", adjustment);
        return mvc.perform(req).andExpect(redirectedUrl("/tabs/" + tabId));
    }

    /** Creates a modifier group and its options through the modifiers pages; returns its id. */
    private Long group(String name, boolean multiSelect, String... adjustments) throws Exception {
        // The group post gives back no id, so the group is looked up by its name, which unique()
        // keeps distinct. orElseThrow fails the test if the group was not created.
        mvc.perform(post("/modifiers/groups").with(admin()).with(csrf())
                .param("name", name).param("multiSelect", String.valueOf(multiSelect)));
        Long id = groupRepository.findAll().stream().filter(g -> name.equals(g.getName()))
                .map(ModifierGroup::getId).findFirst().orElseThrow();
        // Each adjustment becomes one option named "Opt " plus the amount.
        for (String adj : adjustments) {
            mvc.perform(post("/modifiers/groups/" + id + "/options").with(admin()).with(csrf())
                    .param("name", "Opt " + adj).param("priceAdjustment", adj));
        }
        return id;
    }

    private List<TabItem> items(Long tabId) {
        // Copies the tab's items and reads each item's product inside one transaction, so the
        // returned list can still be read after the transaction ends.
        return tx.execute(s -> {
            List<TabItem> items = new ArrayList<>(tabRepository.findById(tabId).orElseThrow().getItems());
            items.forEach(i -> i.getProduct().getId());
            return items;
        });
    }

    /** The pending items the kitchen display lists for this tab, or null when it has no ticket. */
    @SuppressWarnings("unchecked")
    private List<TabItem> kitchenItems(Long tabId) throws Exception {
        Map<String, Object> model = mvc.perform(get("/kitchen").with(admin()))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        Map<Long, List<TabItem>> map = (Map<Long, List<TabItem>>) model.get("kitchenItemsMap");
        // The tickets list and the items map must agree on whether this tab has a ticket; if a tab
        // appears in only one of them, the test fails.
        boolean ticket = ((List<Tab>) model.get("tickets")).stream().anyMatch(t -> t.getId().equals(tabId));
        assertThat(ticket).isEqualTo(map.containsKey(tabId));
        // Gives null when the map has no entry for the tab.
        return map.get(tabId);
    }

    @SuppressWarnings("unchecked")
    private List<Long> floorPlan() throws Exception {
        // Ids of the tables the /tables page lists, in page order.
        Map<String, Object> model = mvc.perform(get("/tables").with(admin()))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel();
        return ((List<DiningTable>) model.get("tables")).stream().map(DiningTable::getId).toList();
    }
}
