/*
 * Posts the user forms as managers and admins and checks the error keys, flash messages and stored
 * rows that result. Users are created straight in the database with newUser, and each test begins
 * with profile(false). createAs posts the new-user form and toggle posts the status switch, also
 * asserting its redirect to /users. Rows are read back through the repository after each request
 * instead of from the User objects the test holds.
 */
package com.bravirio.web;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.User;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** Creating users under the PIN rules, deactivation guards, managers and admins. */
class UsersTest extends AppTestSupport {

    @Test
    void newUserIsRefusedForTakenNameShortOrMismatchedPinAndCreatedOtherwise() throws Exception {
        profile(false);
        User manager = newUser(RoleName.MANAGER);
        String name = "clerk" + unique();

        // The taken check ignores case: the manager's own name in upper case is refused.
        createAs(manager, manager.getUsername().toUpperCase(), "1234", "1234")
                .andExpect(view().name("users/form"))
                .andExpect(model().attribute("errorKey", "user.error.username.taken"));
        // Three digits are too short, while four are accepted further down.
        createAs(manager, name, "123", "123")
                .andExpect(model().attribute("errorKey", "user.error.pin.length"));
        createAs(manager, name, "1234", "4321")
                .andExpect(model().attribute("errorKey", "user.error.pin.mismatch"));
        // None of the refused posts created the user.
        assertThat(userRepository.existsByUsername(name)).isFalse();

        // A manager asking for an ADMIN account gets a MANAGER; the name is stored trimmed, lower case.
        createAs(manager, " " + name.toUpperCase() + " ", "4321", "4321")
                .andExpect(redirectedUrl("/users"))
                .andExpect(flash().attribute("savedMessage", "user.saved"));
        User created = userRepository.findByUsername(name).orElseThrow();
        assertThat(created.getRole().getName()).isEqualTo(RoleName.MANAGER);
        assertThat(created.isActive()).isTrue();
        // The new account can sign in at once with the PIN it was given.
        mvc.perform(formLogin().user(name).password("pin", "4321"))
                .andExpect(authenticated().withRoles("MANAGER"));
    }

    @Test
    void deactivationRefusesSelfAndTheLastActiveAdmin() throws Exception {
        profile(false);
        User adminA = newUser(RoleName.ADMIN);
        User adminB = newUser(RoleName.ADMIN);

        // An admin may not deactivate their own account.
        toggle(adminA, adminA).andExpect(flash().attribute("errorKey", "user.error.self.deactivate"));
        // Another admin may switch adminA off and on again; the flash key tells which way it went.
        toggle(adminB, adminA).andExpect(flash().attribute("savedMessage", "user.toggle.deactivated"));
        assertThat(active(adminA)).isFalse();
        toggle(adminB, adminA).andExpect(flash().attribute("savedMessage", "user.toggle.activated"));
        assertThat(active(adminA)).isTrue();

        // The count covers every active ADMIN, so all but adminA are switched off for a moment;
        // adminB's open session still acts.
        List<User> others = userRepository.findAll().stream()
                .filter(u -> u.isActive() && u.getRole().getName() == RoleName.ADMIN
                        && !u.getId().equals(adminA.getId()))
                .collect(Collectors.toList());
        // Every other active admin, adminB and the seeded admin among them, is switched off here,
        // which leaves adminA as the last active ADMIN. The finally block switches them back, or
        // they would stay inactive for later tests.
        try {
            others.forEach(u -> u.setActive(false));
            userRepository.saveAll(others);
            // The guard refuses to deactivate the last active admin, and adminA stays active.
            toggle(adminB, adminA).andExpect(flash().attribute("errorKey", "user.error.last.admin"));
            assertThat(active(adminA)).isTrue();
        } finally {
            others.forEach(u -> u.setActive(true));
            userRepository.saveAll(others);
        }
    }

    @Test
    void managerCannotEditOrDeactivateAnAdmin() throws Exception {
        profile(false);
        User admin = newUser(RoleName.ADMIN);
        User manager = newUser(RoleName.MANAGER);

        // A manager posting a full edit of an admin account is sent back to the list with a
        // permission error.
        mvc.perform(post("/users/" + admin.getId() + "/edit").with(as(manager)).with(csrf())
                        .param("fullName", "Taken Over").param("username", admin.getUsername())
                        .param("roleName", "CASHIER").param("pin", "9999").param("confirmPin", "9999"))
                .andExpect(redirectedUrl("/users"))
                .andExpect(flash().attribute("errorKey", "user.error.nopermission"));
        // The status switch is refused for the same reason.
        toggle(manager, admin).andExpect(flash().attribute("errorKey", "user.error.nopermission"));

        // Every field the edit and the toggle tried to change is checked against the account as it
        // was: name, role, active flag and a PIN that is still 1234 and not the posted 9999.
        User after = userRepository.findById(admin.getId()).orElseThrow();
        assertThat(after.getFullName()).isEqualTo(admin.getFullName());
        assertThat(after.getRole().getName()).isEqualTo(RoleName.ADMIN);
        assertThat(after.isActive()).isTrue();
        assertThat(passwordEncoder.matches("1234", after.getPinHash())).isTrue();
    }

    /**
     * Always asks for the ADMIN role, so a manager's request shows the role being lowered.
     */
    private ResultActions createAs(User actor, String username, String pin, String confirmPin) throws Exception {
        return mvc.perform(post("/users/new").with(as(actor)).with(csrf())
                .param("fullName", "New Clerk").param("username", username)
                .param("pin", pin).param("confirmPin", confirmPin).param("roleName", "ADMIN"));
    }

    /**
     * Both allowed and refused toggles redirect to /users; the outcome shows only in the flash
     * attributes.
     */
    private ResultActions toggle(User actor, User target) throws Exception {
        return mvc.perform(post("/users/" + target.getId() + "/toggle-status").with(as(actor)).with(csrf()))
                .andExpect(redirectedUrl("/users"));
    }

    /**
     * Reads the active flag from the database, since the User objects the test holds are not
     * updated by the requests.
     */
    private boolean active(User u) {
        return userRepository.findById(u.getId()).orElseThrow().isActive();
    }
}
