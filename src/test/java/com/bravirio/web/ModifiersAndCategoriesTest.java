/*
 * Drives category, restaurant and modifier settings through MockMvc as an admin, then reads the
 * results back from repositories or from the models of the /products and /pos pages. A category's
 * type decides whether its products count as services, and editing the type changes existing
 * products in both directions. The restaurant checkboxes map to names in the activeModules model
 * attribute. Modifier groups and their options, once assigned to a product, appear on its POS
 * entry and go away when unassigned or deleted. The restaurant test restores the four flags on
 * profile 1 in a finally block so that other tests see them unchanged.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.dto.pos.PosProductDto;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Category;
import com.bravirio.entity.ModifierGroup;
import com.bravirio.entity.Product;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.ModifierGroupRepository;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/** Categories with their type, restaurant module toggles, modifier groups. */
class ModifiersAndCategoriesTest extends AppTestSupport {

    /**
     * Package-private injected repositories, used only to look up what the requests saved.
     */
    @Autowired CategoryRepository categoryRepository;
    @Autowired ModifierGroupRepository groupRepository;

    @Test
    void serviceCategoryMakesItsProductsServicesAndEditingBackToGoodsUndoesIt() throws Exception {
        profile(false);
        String name = "Repairs " + unique();
        // The padded name must be trimmed before saving, since the lookup below finds it by the
        // bare name.
        mvc.perform(post("/settings/categories/new").with(admin()).with(csrf())
                        .param("name", "  " + name + " ").param("icon", "🔧").param("type", "SERVICE"))
                .andExpect(redirectedUrl("/settings/categories"));
        Category cat = categoryRepository.findByNameIgnoreCase(name).orElseThrow();
        assertThat(cat.getIcon()).isEqualTo("🔧");
        // The product is created in the SERVICE category, so its service flag comes from that
        // category.
        Product repair = serviceProduct(cat, "Phone repair " + unique(), "20000");
        assertThat(productRepository.findById(repair.getId()).orElseThrow().isService()).isTrue();

        // A blank icon is stored as null, and switching the type to GOODS clears the service flag
        // on the products already in the category.
        mvc.perform(post("/settings/categories/" + cat.getId() + "/edit").with(admin()).with(csrf())
                        .param("name", name + " parts").param("icon", " ").param("type", "GOODS"))
                .andExpect(redirectedUrl("/settings/categories"));
        Category edited = categoryRepository.findById(cat.getId()).orElseThrow();
        assertThat(edited.getName()).isEqualTo(name + " parts");
        assertThat(edited.getIcon()).isNull();
        assertThat(productRepository.findById(repair.getId()).orElseThrow().isService()).isFalse();

        // No icon parameter is sent here; only the type change back to SERVICE is checked, and it
        // sets the flag again.
        mvc.perform(post("/settings/categories/" + cat.getId() + "/edit").with(admin()).with(csrf())
                .param("name", name).param("type", "SERVICE"));
        assertThat(productRepository.findById(repair.getId()).orElseThrow().isService()).isTrue();
    }

    @Test
    void restaurantTogglesSwitchActiveModulesOnAndOff() throws Exception {
        // The flags are captured before any change so the finally block can put each one back.
        BusinessProfile before = profile(false);
        try {
            mvc.perform(post("/settings/restaurant").with(admin()).with(csrf())
                            .param("tableServiceEnabled", "true").param("openTabsEnabled", "true")
                            .param("menuModifiersEnabled", "true").param("kitchenDisplayEnabled", "true"))
                    .andExpect(redirectedUrl("/settings/restaurant"));
            // Each enabled flag shows up under its own module name, so all four flags give four
            // names.
            assertThat(activeModules()).containsExactlyInAnyOrder(
                    "TABLE_SERVICE", "OPEN_TABS", "MENU_MODIFIERS", "KITCHEN_DISPLAY");

            // Unticked boxes are not posted and turn their module off; other profile fields stay.
            mvc.perform(post("/settings/restaurant").with(admin()).with(csrf())
                    .param("menuModifiersEnabled", "true"));
            // Posting only menuModifiersEnabled leaves just that module on.
            assertThat(activeModules()).containsExactly("MENU_MODIFIERS");
            // Fields outside the restaurant form are not touched by the save.
            assertThat(profileRepository.findById(1L).orElseThrow().getBusinessName()).isEqualTo("Test Shop");

            // With no parameters every checkbox counts as unticked, so every module turns off.
            mvc.perform(post("/settings/restaurant").with(admin()).with(csrf()));
            assertThat(activeModules()).isEmpty();
        } finally {
            BusinessProfile p = profileRepository.findById(1L).orElseThrow();
            p.setTableServiceEnabled(before.isTableServiceEnabled());
            p.setOpenTabsEnabled(before.isOpenTabsEnabled());
            p.setMenuModifiersEnabled(before.isMenuModifiersEnabled());
            p.setKitchenDisplayEnabled(before.isKitchenDisplayEnabled());
            profileRepository.save(p);
        }
    }

    /**
     * Options are shown by displayOrder and not by creation order, so Small (order 1) comes before
     * Large (order 2). Small posted no priceAdjustment and shows 0.
     */
    @Test
    void modifierGroupWithOptionsAssignedToProductShowsOnPosAndIsClearedOrDeleted() throws Exception {
        profile(false);
        String groupName = "Size " + unique();
        mvc.perform(post("/modifiers/groups").with(admin()).with(csrf())
                        .param("name", groupName).param("required", "true").param("displayOrder", "1"))
                .andExpect(redirectedUrl("/modifiers"));
        // The new group's id is not returned by the post, so it is found by its name among all
        // groups.
        ModifierGroup group = groupRepository.findAllByOrderByDisplayOrderAscNameAsc().stream()
                .filter(g -> groupName.equals(g.getName())).findFirst().orElseThrow();
        String groupUrl = "/modifiers/groups/" + group.getId();
        mvc.perform(post(groupUrl + "/options").with(admin()).with(csrf())
                        .param("name", "Large").param("priceAdjustment", "1500").param("displayOrder", "2"))
                .andExpect(redirectedUrl(groupUrl));
        mvc.perform(post(groupUrl + "/options").with(admin()).with(csrf())
                .param("name", "Small").param("displayOrder", "1"));

        Product burger = product("Burger " + unique(), "12000", "6000");
        String assignUrl = "/modifiers/products/" + burger.getId() + "/assign";
        // Assigning redirects to the product's edit page, not to the modifiers page.
        mvc.perform(post(assignUrl).with(admin()).with(csrf()).param("groupIds", group.getId().toString()))
                .andExpect(redirectedUrl("/products/" + burger.getId() + "/edit"));
        assertThat(productRepository.findById(burger.getId()).orElseThrow().getModifierGroups())
                .extracting(ModifierGroup::getName).containsExactly(groupName);

        PosProductDto onPos = posProduct(burger);
        assertThat(onPos.modifierGroups).hasSize(1);
        PosProductDto.ModifierGroupDto shown = onPos.modifierGroups.get(0);
        assertThat(shown.name).isEqualTo(groupName);
        assertThat(shown.required).isTrue();
        assertThat(shown.options).extracting(o -> o.name).containsExactly("Small", "Large");
        assertThat(shown.options.get(0).priceAdjustment).isEqualByComparingTo("0");
        assertThat(shown.options.get(1).priceAdjustment).isEqualByComparingTo("1500");

        // Posting no groupIds (every box unticked) clears the product's groups.
        mvc.perform(post(assignUrl).with(admin()).with(csrf()));
        // The clear applies both to the stored product and to its POS entry.
        assertThat(productRepository.findById(burger.getId()).orElseThrow().getModifierGroups()).isEmpty();
        assertThat(posProduct(burger).modifierGroups).isEmpty();

        // Deleting a group that is still assigned unlinks it from the product.
        mvc.perform(post(assignUrl).with(admin()).with(csrf()).param("groupIds", group.getId().toString()));
        // The group is reassigned first, so the delete has to unlink a group that is still in use.
        mvc.perform(post(groupUrl + "/delete").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/modifiers"));
        assertThat(groupRepository.findById(group.getId())).isEmpty();
        assertThat(productRepository.findById(burger.getId()).orElseThrow().getModifierGroups()).isEmpty();
        assertThat(posProduct(burger).modifierGroups).isEmpty();
    }

    /**
     * The /products model's activeModules attribute is cast to a set of module names; a missing
     * attribute would come back as null.
     */
    @SuppressWarnings("unchecked")
    private Set<String> activeModules() throws Exception {
        return (Set<String>) mvc.perform(get("/products").with(admin()))
                .andReturn().getModelAndView().getModel().get("activeModules");
    }

    /**
     * orElseThrow fails the test if the product is missing from the /pos model's product list.
     */
    @SuppressWarnings("unchecked")
    private PosProductDto posProduct(Product product) throws Exception {
        List<PosProductDto> products = (List<PosProductDto>) mvc.perform(get("/pos").with(admin()))
                .andReturn().getModelAndView().getModel().get("products");
        return products.stream().filter(p -> p.id.equals(product.getId())).findFirst().orElseThrow();
    }
}
