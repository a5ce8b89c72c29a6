package com.bravirio.service;

import com.bravirio.dto.AnnouncementDto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Checks the license portal for a remote announcement banner and caches the result so the rest of
 * the app doesn't have to call the portal on every page load.
 *
 * <p>Any failure while contacting the portal is swallowed and leaves the last known state in place.
 */
@Service
public class AnnouncementService {

    @Value("${license.portal.url:http://localhost:8082}")
    private String portalUrl;

    private final RestTemplate restTemplate;

    /**
     * Both fields are volatile because the scheduler thread writes them while request threads read
     * them. They are two separate writes, so a reader can briefly see the new flag with the old
     * message.
     */
    private volatile boolean active = false;
    private volatile String message = null;

    public AnnouncementService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void checkOnStartup() {
        refresh();
    }

    /**
     * Runs every 300,000 ms. fixedRate measures from each start, so a slow portal call can delay
     * the next run but does not overlap it on a single-threaded scheduler.
     */
    @Scheduled(fixedRate = 300_000) // every 5 minutes
    public void scheduledRefresh() {
        refresh();
    }

    private void refresh() {
        try {
            AnnouncementDto response = restTemplate.getForObject(
                    portalUrl + "/api/announcement", AnnouncementDto.class);
            // A banner is shown only when the portal marks it active and the message has
            // non-whitespace text; anything else, including a null body, clears the cached banner.
            if (response != null && response.isActive()
                    && response.getMessage() != null && !response.getMessage().trim().isEmpty()) {
                active = true;
                message = response.getMessage().trim();
            } else {
                active = false;
                message = null;
            }
        } catch (Exception ignored) {
            // Unreachable portal (network down, etc.) leaves the last known state untouched.
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }
}
