/*
 * Drives the sign-in form, the home page and the business settings form through MockMvc against
 * the application context and its database. The dashboard and settings tests first put the single
 * business profile into a known state with profile(false), then check what security and the
 * controllers do, and read rows back through the repositories to see what was stored. State
 * changed straight in the database, such as admin2's PIN hash, is put back in a finally block or
 * by a closing profile(false), so later tests find the rows as seeded.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.config.DataSeeder;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Seeded sign-in by PIN, the dashboard and its redirects, the business setup form. */
class SignInAndSetupTest extends AppTestSupport {

    /**
     * Run again by hand in the first test to act as a second start of the application over rows
     * that already exist.
     */
    @Autowired DataSeeder dataSeeder;

    @Test
    void seededAdminSignsInWithPinAndWrongPinOrInactiveUserIsRefused() throws Exception {
        // The two seeded accounts sign in with their seeded PINs and get different roles: admin is
        // ADMIN, admin2 is MANAGER. The PIN is sent in a parameter named pin, so the sign-in
        // form's field must keep that name.
        mvc.perform(formLogin().user("admin").password("pin", "CHANGE_ME_ADMIN_PIN"))
                .andExpect(authenticated().withRoles("ADMIN"));
        mvc.perform(formLogin().user("admin2").password("pin", "CHANGE_ME_ADMIN2_PIN"))
                .andExpect(authenticated().withRoles("MANAGER"));
        mvc.perform(formLogin().user("admin").password("pin", "0000"))
                .andExpect(unauthenticated());

        // The cashier is saved inactive before it tries to sign in, so the refusal comes from the
        // active flag and not from the PIN: 1234 is the PIN newUser gives, as UsersTest also
        // relies on.
        User cashier = newUser(RoleName.CASHIER);
        cashier.setActive(false);
        userRepository.save(cashier);
        mvc.perform(formLogin().user(cashier.getUsername()).password("pin", "1234"))
                .andExpect(unauthenticated());
        // With no one signed in, the home page answers with a redirect instead of a page.
        mvc.perform(get("/")).andExpect(status().is3xxRedirection());

        // A PIN changed after the first start is kept by the seeding at the next start.
        User admin2 = userRepository.findByUsername("admin2").orElseThrow();
        // Kept so the finally block can restore it; otherwise later sign-ins with the seeded PIN
        // would fail.
        String seededHash = admin2.getPinHash();
        admin2.setPinHash(passwordEncoder.encode("482916"));
        userRepository.save(admin2);
        try {
            dataSeeder.run();
            // Both checks are needed: the new PIN works and the seeded one does not, which shows
            // the seeder left the changed hash alone instead of writing the seeded PIN again.
            mvc.perform(formLogin().user("admin2").password("pin", "482916")).andExpect(authenticated());
            mvc.perform(formLogin().user("admin2").password("pin", "CHANGE_ME_ADMIN2_PIN")).andExpect(unauthenticated());
        } finally {
            // Read again instead of reusing the copy from before the seeder ran, so the restore is
            // saved onto the current row.
            admin2 = userRepository.findByUsername("admin2").orElseThrow();
            admin2.setPinHash(seededHash);
            userRepository.save(admin2);
        }
    }

    @Test
    void dashboardSendsAdminToSetupUntilDoneAndKitchenToTheKitchen() throws Exception {
        BusinessProfile p = profile(false);
        p.setSetupComplete(false);
        profileRepository.save(p);
        // With setup marked unfinished, an admin opening the home page is sent to the business
        // form with setup in the query.
        mvc.perform(get("/").with(admin())).andExpect(redirectedUrl("/settings/business?setup"));
        // A kitchen user is sent to the kitchen screen even while setup is unfinished.
        mvc.perform(get("/").with(as(newUser(RoleName.KITCHEN)))).andExpect(redirectedUrl("/kitchen"));

        // Calling profile(false) again brings back a finished setup named Test Shop, as the next
        // assertions show, so the dashboard itself renders.
        profile(false);
        mvc.perform(get("/").with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Test Shop")))
                .andExpect(content().string(containsString("Active products")));
    }

    @Test
    void businessSaveKeepsHiddenFlagsAndOnlyAdminChangesTin() throws Exception {
        BusinessProfile p = profile(false);
        p.setKitchenDisplayEnabled(true);
        p.setTin("1000000001");
        profileRepository.save(p);

        // The form posts the restaurant flags back as hidden inputs.
        String form = mvc.perform(get("/settings/business").with(admin()))
                .andReturn().getResponse().getContentAsString();
        // The flag must be in the page as a hidden input carrying its stored value; a form that
        // left it out would post nothing for it.
        assertThat(form).contains("name=\"kitchenDisplayEnabled\" value=\"true\"");

        // A manager posts a new name together with a new TIN, another EFRIS base URL and the flag.
        // Only the name is taken: the TIN stays, the base URL stays at EFRIS, and the save also
        // marks setup complete.
        mvc.perform(post("/settings/business").with(as(newUser(RoleName.MANAGER))).with(csrf())
                        .param("businessName", "Renamed Shop").param("tin", "999")
                        .param("efrisApiBaseUrl", "http://elsewhere").param("kitchenDisplayEnabled", "true"))
                .andExpect(redirectedUrl("/settings/business"));
        // The business profile is the row with id 1.
        BusinessProfile saved = profileRepository.findById(1L).orElseThrow();
        assertThat(saved.getBusinessName()).isEqualTo("Renamed Shop");
        assertThat(saved.getTin()).isEqualTo("1000000001");
        assertThat(saved.getEfrisApiBaseUrl()).isEqualTo(EFRIS);
        assertThat(saved.isKitchenDisplayEnabled()).isTrue();
        assertThat(saved.isSetupComplete()).isTrue();

        // A form opened before the flag was set posts it as false; the stored flag stays.
        mvc.perform(post("/settings/business").with(admin()).with(csrf())
                .param("tin", "1000000001").param("kitchenDisplayEnabled", "false"));
        assertThat(profileRepository.findById(1L).orElseThrow().isKitchenDisplayEnabled()).isTrue();

        // An admin posting another TIN does change it, which shows the earlier TIN was kept
        // because of the manager's role, not because the field can never change.
        mvc.perform(post("/settings/business").with(admin()).with(csrf()).param("tin", "1000000002"));
        assertThat(profileRepository.findById(1L).orElseThrow().getTin()).isEqualTo("1000000002");
        // Restores the profile for the tests that follow, since its TIN and flag were changed
        // here.
        profile(false);
    }
}
