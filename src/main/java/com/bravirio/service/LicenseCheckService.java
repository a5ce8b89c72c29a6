/*
 * Keeps an in-memory license verdict that the rest of the application reads through the getters,
 * refreshed by doCheck. doCheck loads the single business profile, refuses to trust a clock
 * earlier than the last stored check time, stamps the current time, then asks the portal about the
 * TIN. A response is persisted to the profile and mapped to validity, revocation and a warning
 * message. A null response or any exception hands over to applyOfflinePolicy, which judges from
 * the stored status, expiry and the days since the last successful lookup.
 */
package com.bravirio.service;

import com.bravirio.dto.LicenseValidationResponse;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.repository.BusinessProfileRepository;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Checks the license against the vendor portal, sending the business TIN
 * and, when available, the machine fingerprint.
 *
 * Runs on startup and daily at 10:00 and 13:00. Results are cached in
 * memory and exposed via isValid() and the other getters.
 *
 * If the portal is unreachable or returns nothing, an offline policy based
 * on the last stored check result decides the outcome.
 */
@Service
public class LicenseCheckService {

    /**
     * The lookup path and query string are appended to this base in doCheck.
     */
    @Value("${license.portal.url:http://localhost:8082}")
    private String portalUrl;

    private final BusinessProfileRepository profileRepository;
    private final RestTemplate restTemplate;
    private final MachineIdentityService machineIdentityService;

    public LicenseCheckService(BusinessProfileRepository profileRepository,
                                RestTemplate restTemplate,
                                MachineIdentityService machineIdentityService) {
        this.profileRepository = profileRepository;
        this.restTemplate = restTemplate;
        this.machineIdentityService = machineIdentityService;
    }

    /**
     * The verdict starts valid, so isValid returns true until the first check finishes. Each field
     * is volatile so threads that only call the getters see the latest value written by a check.
     */
    private volatile boolean valid              = true;
    private volatile boolean revoked            = false;
    private volatile String  warningMessage     = null;
    private volatile String  cachedClientName   = null;
    private volatile String  cachedExpiry       = null;
    private volatile long    cachedDaysRemaining= 0;
    private volatile String  cachedStatus       = null;

    // Policy thresholds (in days)
    private static final int GRACE_WARN_DAYS  = 7;   // warn but stay valid
    /**
     * Example of the offline ladder with a good last status: 5 days offline stays silent, 12 days
     * warns, 31 days blocks.
     */
    private static final int GRACE_BLOCK_DAYS = 30;  // beyond this, invalid

    @EventListener(ApplicationReadyEvent.class)
    public void checkOnStartup() {
        doCheck();
    }

    @Scheduled(cron = "0 0 10,13 * * *")
    public void scheduledCheck() {
        doCheck();
    }

    @Transactional
    protected void doCheck() {
        BusinessProfile profile;
        try {
            // Only the profile with id 1 is consulted; if the repository lookup throws, the check
            // fails open.
            profile = profileRepository.findById(1L).orElse(null);
        } catch (Exception e) {
            resetToValid();
            return;
        }

        LocalDateTime now = LocalDateTime.now();

        // Clock rollback detection
        if (profile != null && profile.getLicenseLastSeenAt() != null
                && now.isBefore(profile.getLicenseLastSeenAt())) {
            valid = false;
            revoked = false;
            warningMessage = "System clock inconsistency detected. Please correct the date and time on this machine.";
            return;
        }

        // Stamp last-seen time on every check
        if (profile != null) {
            // Saved before the TIN test and the portal call, so checks that skip the lookup or go
            // offline still move the last-seen time forward.
            profile.setLicenseLastSeenAt(now);
            profileRepository.save(profile);
        }

        String tin = profile != null ? profile.getTin() : null;
        // A TIN made only of spaces counts as missing.
        if (tin == null || tin.trim().isEmpty()) {
            // No TIN registered yet — skip check entirely
            resetToValid();
            return;
        }

        try {
            String url = portalUrl + "/api/license/lookup?tin=" + tin.trim();
            String fingerprint = machineIdentityService.getFingerprint();
            // The machine id is appended only when a fingerprint is available; otherwise the
            // lookup uses the TIN alone.
            if (fingerprint != null) {
                url += "&machineId=" + fingerprint;
            }
            LicenseValidationResponse response = restTemplate.getForObject(url, LicenseValidationResponse.class);

            if (response == null) {
                applyOfflinePolicy(profile, now);
                return;
            }

            // Persist fresh check result for offline fallback
            profile.setLicenseStatus(response.getStatus());
            profile.setLicenseCheckedAt(now);
            if (response.getExpiryDate() != null) {
                profile.setLicenseExpiryAt(response.getExpiryDate().atStartOfDay());
            }
            profileRepository.save(profile);

            // The cached display values change only on a successful response; the offline and
            // reset paths leave the last received values in place.
            cachedClientName    = response.getClientName();
            cachedStatus        = response.getStatus();
            cachedDaysRemaining = response.getDaysRemaining();
            cachedExpiry        = response.getExpiryDate() != null
                    ? response.getExpiryDate().toString() : null;
            // Validity comes from the portal's own flag; the status branches below set only
            // revoked and the warning text.
            valid = response.isValid();

            // Status matches are tried first, so the renewal reminder applies only to other
            // statuses, e.g. a valid license with 12 days left gets "License expires in 12
            // day(s)". The 30 in that test is a literal, separate from GRACE_BLOCK_DAYS.
            if ("REVOKED".equals(response.getStatus())) {
                revoked = true;
                warningMessage = "System access has been revoked. Please contact your vendor.";
            } else if ("SUSPENDED".equals(response.getStatus())) {
                revoked = false;
                warningMessage = "Your license is currently suspended. Please contact your vendor.";
            } else if ("EXPIRED".equals(response.getStatus())) {
                revoked = false;
                warningMessage = "Your license expired on " + cachedExpiry + ". Please renew to continue using the system.";
            } else if ("NOT_REGISTERED".equals(response.getStatus())) {
                revoked = false;
                warningMessage = "This system is not registered. Contact your vendor to activate your license.";
            } else if ("NO_LICENSE".equals(response.getStatus())) {
                revoked = false;
                warningMessage = "No license found for this system. Contact your vendor.";
            } else if ("MACHINE_PENDING_APPROVAL".equals(response.getStatus())) {
                revoked = false;
                warningMessage = response.getMessage() != null ? response.getMessage()
                        : "This machine is awaiting vendor approval. Please contact your vendor.";
            } else if ("MACHINE_REVOKED".equals(response.getStatus())) {
                // A machine-level revocation sets revoked just like a license-level one; the
                // portal's message is preferred over the default text.
                revoked = true;
                warningMessage = response.getMessage() != null ? response.getMessage()
                        : "Access from this machine has been revoked. Contact your vendor.";
            } else if (response.isValid() && response.getDaysRemaining() <= 30) {
                revoked = false;
                warningMessage = "License expires in " + response.getDaysRemaining()
                        + " day(s) on " + cachedExpiry + ". Please renew soon.";
            } else {
                revoked        = false;
                warningMessage = null;
            }

        } catch (Exception ignored) {
            // Any exception from the fingerprint, the request or the save lands here, so a save
            // failure after a good response is also treated as offline.
            applyOfflinePolicy(profile, now);
        }
    }

    /**
     * Called when the license server is unreachable or returned no response.
     * Infers the right outcome from the last known status and how long ago
     * the last successful check was.
     */
    private void applyOfflinePolicy(BusinessProfile profile, LocalDateTime now) {
        // Never checked before — fail open (let them start)
        if (profile == null || profile.getLicenseCheckedAt() == null) {
            resetToValid();
            return;
        }

        String lastStatus  = profile.getLicenseStatus();
        // DAYS.between counts whole days and drops the remainder, e.g. 7 days and 23 hours since
        // the last lookup counts as 7 and stays silent.
        long   daysOffline = ChronoUnit.DAYS.between(profile.getLicenseCheckedAt(), now);
        // Only VALID or ACTIVE count as good; a null stored status counts as not good and blocks.
        boolean lastWasGood = "VALID".equals(lastStatus) || "ACTIVE".equals(lastStatus);

        // Expired locally — enforce even offline
        if (lastWasGood && profile.getLicenseExpiryAt() != null
                && now.isAfter(profile.getLicenseExpiryAt())) {
            valid          = false;
            revoked        = false;
            warningMessage = "Your license expired on " + profile.getLicenseExpiryAt().toLocalDate()
                    + ". Please reconnect to renew.";
            return;
        }

        // Last check was REVOKED, SUSPENDED, etc. — enforce immediately offline
        if (!lastWasGood) {
            valid          = false;
            // Only a stored REVOKED status sets revoked here; MACHINE_REVOKED and the other
            // statuses block without it.
            revoked        = "REVOKED".equals(lastStatus);
            warningMessage = "Cannot reach the license server and your last known license status was "
                    + lastStatus + ". Please reconnect to continue.";
            return;
        }

        // Last check was VALID — escalate warnings based on how long offline
        if (daysOffline <= GRACE_WARN_DAYS) {
            // Fully silent — no warning during first week of outage
            resetToValid();

        } else if (daysOffline <= GRACE_BLOCK_DAYS) {
            // Warn but system stays valid
            valid          = true;
            revoked        = false;
            // Example: 12 days offline gives "unreachable for 12 day(s)" and "reconnect within 18
            // day(s)".
            warningMessage = "License server unreachable for " + daysOffline
                    + " day(s). Please reconnect within "
                    + (GRACE_BLOCK_DAYS - daysOffline)
                    + " day(s) to keep the system active.";

        } else {
            // More than 30 days offline — invalid until a successful check
            valid          = false;
            revoked        = false;
            // Reached from 31 whole days offline; blocking lasts until a lookup succeeds.
            warningMessage = "License server has been unreachable for " + daysOffline
                    + " day(s). Please restore your internet connection to revalidate your license.";
        }
    }

    /**
     * Clears only the verdict and warning; the cached client name, status, expiry and days
     * remaining keep their last values.
     */
    private void resetToValid() {
        valid          = true;
        revoked        = false;
        warningMessage = null;
    }

    /** Runs a license check on demand. */
    public void checkNow() {
        doCheck();
    }

    /**
     * The getters only read the cached fields and never start a check; checkNow is the on-demand
     * path.
     */
    public boolean isValid()           { return valid; }
    public boolean isRevoked()         { return revoked; }
    public String  getWarningMessage() { return warningMessage; }
    public String  getCachedClientName()    { return cachedClientName; }
    public String  getCachedExpiry()        { return cachedExpiry; }
    public long    getCachedDaysRemaining() { return cachedDaysRemaining; }
    public String  getCachedStatus()        { return cachedStatus; }
}
