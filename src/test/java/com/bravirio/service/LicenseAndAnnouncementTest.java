/*
 * Tests the licence check against the vendor portal, how a failed check blocks the app, and the
 * announcement banner. Each test puts licence data on the profile row with id 1, queues the portal
 * requests it expects on the shared MockRestServiceServer, and then runs a check or refresh. It
 * then verifies those calls and reads the result from the services and from pages rendered by
 * MockMvc. The licence result stays in the LicenseCheckService bean between tests, so the
 * after-each hook puts the profile back to no TIN and checks again, which leaves the licence valid
 * for the next test.
 */
package com.bravirio.service;

import com.bravirio.AppTestSupport;
import com.bravirio.entity.BusinessProfile;

import java.io.IOException;
import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.client.ResponseActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.queryParam;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The licence check against the vendor portal, its enforcement, and the announcement banner. */
class LicenseAndAnnouncementTest extends AppTestSupport {

    /**
     * Base URL of the vendor portal that the lookup and announcement expectations match; a request
     * to any other URL fails the mock server.
     */
    private static final String PORTAL = "http://localhost:8082";
    /**
     * The exact text expected after a NOT_REGISTERED answer; it is checked on the service, on the
     * settings page, in the session attribute and in the list-page banner.
     */
    private static final String NOT_REGISTERED =
            "This system is not registered. Contact your vendor to activate your license.";

    @Autowired LicenseCheckService licenseCheckService;
    @Autowired AnnouncementService announcementService;

    /**
     * Runs after each test, including failed ones. With the TIN cleared, checkNow asks the portal
     * nothing, as the first test shows, so no expectation is needed. The closing assert stops a
     * test from starting with a blocked licence.
     */
    @AfterEach
    void restoreValidLicence() {
        // Drops any expectations the test left unmet, so they cannot match requests made later.
        server.reset();
        profile(false);
        licenseCheckService.checkNow();
        assertThat(licenseCheckService.isValid()).isTrue();
    }

    @Test
    void withoutTinNoPortalCallIsMadeAndTheLicenceIsValid() {
        // A last-seen time in the future is a clock rollback: invalid, still without asking the portal.
        BusinessProfile p = profile(false);
        // A last-seen time two days in the future, saved before the check runs.
        p.setLicenseLastSeenAt(LocalDateTime.now().plusDays(2));
        profileRepository.save(p);
        licenseCheckService.checkNow();
        assertThat(licenseCheckService.isValid()).isFalse();
        assertThat(licenseCheckService.getWarningMessage()).contains("clock inconsistency");

        // profile(false) sets licenseLastSeenAt back to null, so the same check now passes.
        profile(false);
        licenseCheckService.checkNow();
        // No expectations were queued, so verify passing means the check sent no request at all.
        server.verify();
        assertThat(licenseCheckService.isValid()).isTrue();
        assertThat(licenseCheckService.getWarningMessage()).isNull();
    }

    @Test
    void refusedLookupBlocksCreatePagesAndPosApiButListsStayOpen() throws Exception {
        // A fresh TIN with no stored status or check time, so the outcome comes only from the
        // portal's answer.
        String tin = withTin(null, null);
        expectLookup(tin, "{\"valid\":false,\"status\":\"NOT_REGISTERED\",\"message\":\"Unknown TIN\"}");
        mvc.perform(post("/settings/license/check").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/settings/license"));
        server.verify();
        assertThat(licenseCheckService.isValid()).isFalse();
        assertThat(licenseCheckService.getWarningMessage()).isEqualTo(NOT_REGISTERED);
        // The portal's status string is saved on the profile, not only held in memory.
        assertThat(profileRepository.findById(1L).orElseThrow().getLicenseStatus()).isEqualTo("NOT_REGISTERED");

        mvc.perform(get("/settings/license").with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("NOT_REGISTERED")))
                .andExpect(content().string(containsString("Blocked")))
                .andExpect(content().string(containsString(NOT_REGISTERED)));

        // One session is shared across both requests: the redirect from the create page stores the
        // message in it, and the list page reads it.
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/products/new").with(admin()).session(session))
                .andExpect(redirectedUrl("/products"))
                .andExpect(request().sessionAttribute("licenseBlockMessage", NOT_REGISTERED));
        mvc.perform(get("/products").with(admin()).session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<div class=\"banner error\">" + NOT_REGISTERED)));
        // Showing the banner removes the attribute, so the message appears once.
        assertThat(session.getAttribute("licenseBlockMessage")).isNull();

        // The POS API gets a 403 with a JSON error rather than the redirect that pages get.
        mvc.perform(post("/api/pos/checkout").with(admin()).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isForbidden())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.error").value(containsString("License inactive")));

        // The on-demand check stays reachable while blocked, so a renewed licence lifts the block.
        server.reset();
        // The first lookup was used and verified, so after the reset a new one is queued, this
        // time answering ACTIVE.
        expectLookup(tin, "{\"valid\":true,\"status\":\"ACTIVE\",\"clientName\":\"Test Shop\",\"daysRemaining\":200}");
        mvc.perform(post("/settings/license/check").with(admin()).with(csrf()))
                .andExpect(redirectedUrl("/settings/license"));
        server.verify();
        assertThat(licenseCheckService.isValid()).isTrue();
        assertThat(licenseCheckService.getWarningMessage()).isNull();
        // Without the old session the create page now renders instead of redirecting.
        mvc.perform(get("/products/new").with(admin())).andExpect(status().isOk());
    }

    @Test
    void unreachablePortalFallsBackOnTheLastStoredResult() {
        // The stored VALID result from 10 days ago keeps the licence valid, with a warning. The
        // same result from 31 days ago makes it invalid. A stored NOT_REGISTERED stays invalid
        // even when it is only 1 day old.
        offlineCheck("VALID", 10);
        assertThat(licenseCheckService.isValid()).isTrue();
        assertThat(licenseCheckService.getWarningMessage()).contains("unreachable for 10 day(s)");

        offlineCheck("VALID", 31);
        assertThat(licenseCheckService.isValid()).isFalse();
        assertThat(licenseCheckService.getWarningMessage()).contains("unreachable for 31 day(s)");

        offlineCheck("NOT_REGISTERED", 1);
        assertThat(licenseCheckService.isValid()).isFalse();
        assertThat(licenseCheckService.getWarningMessage()).contains("NOT_REGISTERED");
    }

    @Test
    void announcementFromThePortalShowsOnTheDashboardTrimmedUntilCleared() throws Exception {
        // No TIN is set, yet the refresh still calls the announcement endpoint.
        profile(false);
        // The message has spaces on both sides; the dashboard assertion expects it trimmed.
        expectAnnouncement().andRespond(withSuccess(
                "{\"active\":true,\"message\":\" Stock-taking Friday \"}", MediaType.APPLICATION_JSON));
        announcementService.scheduledRefresh();
        server.verify();
        mvc.perform(get("/").with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<div class=\"banner info\">Stock-taking Friday</div>")));

        // An unreachable portal keeps the last known banner.
        server.reset();
        // A failed fetch leaves the message from the last successful fetch in place.
        expectAnnouncement().andRespond(withException(new IOException("portal down")));
        announcementService.scheduledRefresh();
        server.verify();
        assertThat(announcementService.getMessage()).isEqualTo("Stock-taking Friday");

        server.reset();
        expectAnnouncement().andRespond(withSuccess("{\"active\":false}", MediaType.APPLICATION_JSON));
        // The startup check fetches from the same endpoint, and active:false clears the banner.
        announcementService.checkOnStartup();
        server.verify();
        mvc.perform(get("/").with(admin()))
                .andExpect(status().isOk())
                .andExpect(content().string(not(containsString("Stock-taking Friday"))));
    }

    /** Profile with a fresh TIN and the given last stored licence result; returns the TIN. */
    private String withTin(String lastStatus, LocalDateTime checkedAt) {
        BusinessProfile p = profile(false);
        // The prefix "10" plus unique() gives each call a different TIN, so the lookup's tin
        // parameter identifies this test's request.
        String tin = "10" + unique();
        p.setTin(tin);
        p.setLicenseStatus(lastStatus);
        p.setLicenseCheckedAt(checkedAt);
        // The expiry is cleared too, so a value saved by an earlier test cannot affect the result.
        p.setLicenseExpiryAt(null);
        profileRepository.save(p);
        return tin;
    }

    private void expectLookup(String tin, String json) {
        // startsWith is used because the TIN arrives in the query string, which queryParam checks
        // separately.
        server.expect(requestTo(startsWith(PORTAL + "/api/license/lookup?")))
                .andExpect(method(HttpMethod.GET))
                .andExpect(queryParam("tin", tin))
                .andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    private ResponseActions expectAnnouncement() {
        // No method matcher is added, so any HTTP method to this exact URL matches.
        return server.expect(requestTo(PORTAL + "/api/announcement"));
    }

    private void offlineCheck(String lastStatus, int daysAgo) {
        // The stored check time is set daysAgo days before now; from this age the check decides
        // whether the stored result still holds.
        String tin = withTin(lastStatus, LocalDateTime.now().minusDays(daysAgo));
        // Clears expectations left by an earlier call in the same test before the failing lookup
        // is queued.
        server.reset();
        server.expect(requestTo(startsWith(PORTAL + "/api/license/lookup?")))
                .andExpect(queryParam("tin", tin))
                .andRespond(withException(new IOException("portal unreachable")));
        licenseCheckService.checkNow();
        server.verify();
    }
}
