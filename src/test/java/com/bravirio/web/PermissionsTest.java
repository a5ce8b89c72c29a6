/*
 * Checks the role permission grid through MockMvc. A cashier who opens settings is redirected to
 * the home page, which shows the block message once and omits the settings link. Saving the grid
 * from the admin form and resetting it change what each role can reach, and an admin passes
 * whatever the grid says. The @AfterEach reset puts the default grid back so later tests start
 * from it.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.User;
import com.bravirio.service.RolePermissionService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The permission grid, the module block with its message, the menu, the reset. */
class PermissionsTest extends AppTestSupport {

    /**
     * Exact text the home page must show after a blocked redirect.
     */
    private static final String BLOCKED = "You don't have permission to access that module.";
    /**
     * Marker for the settings menu link, used to tell whether the menu offers settings.
     */
    private static final String SETTINGS_LINK = "href=\"/settings/business\"";

    @Autowired private RolePermissionService permissions;

    @AfterEach
    void restoreDefaults() {
        permissions.resetToDefaults();
    }

    @Test
    void cashierIsKeptOutOfSettingsUntilGrantedAndResetRestoresDefaults() throws Exception {
        profile(false);
        User cashier = newUser(RoleName.CASHIER);
        // The same session is reused so the block message set during the redirect is still there
        // on the next page, and gone on the one after.
        MockHttpSession session = new MockHttpSession();

        mvc.perform(get("/settings/business").with(as(cashier)).session(session))
                .andExpect(redirectedUrl("/"));
        mvc.perform(get("/").with(as(cashier)).session(session))
                .andExpect(status().isOk())
                .andExpect(model().attribute("navBlockMessage", BLOCKED))
                .andExpect(content().string(containsString("have permission to access that module.")))
                .andExpect(content().string(not(containsString(SETTINGS_LINK))));
        // The message shows once only.
        mvc.perform(get("/").with(as(cashier)).session(session))
                .andExpect(model().attribute("navBlockMessage", nullValue()));
        // Modifiers sit under the settings key too.
        mvc.perform(get("/modifiers").with(as(cashier))).andExpect(redirectedUrl("/"));

        // The form posts only ticked boxes, so send the whole grid as it stands plus the new box.
        MockHttpServletRequestBuilder save = post("/settings/permissions").with(admin()).with(csrf());
        // Each enabled permission becomes a perm_<ROLE>_<key> parameter, so the save keeps the
        // current grid and adds only the cashier settings box.
        permissions.getAllPermissions().forEach((role, keys) -> keys.forEach((key, on) -> {
            if (on) save.param("perm_" + role + "_" + key, "true");
        }));
        save.param("perm_CASHIER_settings", "true");
        mvc.perform(save)
                .andExpect(redirectedUrl("/settings/permissions"))
                .andExpect(flash().attribute("savedMessage", "perm.saved"));

        // Five default cashier keys plus the newly granted settings key.
        assertThat(permissions.getEnabledMenuKeys(RoleName.CASHIER))
                .containsExactlyInAnyOrder("pos", "returns", "customers", "tables", "tabs", "settings");
        mvc.perform(get("/settings/business").with(as(cashier))).andExpect(status().isOk());
        mvc.perform(get("/").with(as(cashier)))
                .andExpect(content().string(containsString(SETTINGS_LINK)));

        // A save without a role's boxes turns them all off.
        mvc.perform(post("/settings/permissions").with(admin()).with(csrf())
                .param("perm_CASHIER_pos", "true"));
        // Only perm_CASHIER_pos was posted, so every other box of every role is off, and ADMIN
        // ends up with no keys at all.
        assertThat(permissions.getEnabledMenuKeys(RoleName.CASHIER)).containsExactly("pos");
        assertThat(permissions.getEnabledMenuKeys(RoleName.ADMIN)).isEmpty();
        // Admins pass whatever the grid says.
        mvc.perform(get("/settings/business").with(admin())).andExpect(status().isOk());

        // The reset redirects with its own message key, and the checks that follow confirm the
        // default keys for the cashier, kitchen and manager roles.
        mvc.perform(post("/settings/permissions/reset").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/settings/permissions"))
                .andExpect(flash().attribute("savedMessage", "perm.reset.done"));
        assertThat(permissions.getEnabledMenuKeys(RoleName.CASHIER))
                .containsExactlyInAnyOrder("pos", "returns", "customers", "tables", "tabs");
        assertThat(permissions.getEnabledMenuKeys(RoleName.KITCHEN)).containsExactly("kitchen");
        assertThat(permissions.getEnabledMenuKeys(RoleName.MANAGER)).containsExactlyInAnyOrder("pos", "products",
                "stockin", "adjustment", "returns", "customers", "suppliers", "reports", "settings", "users");
        // After the reset, the cashier is blocked from settings again.
        mvc.perform(get("/settings/business").with(as(cashier))).andExpect(redirectedUrl("/"));
    }
}
