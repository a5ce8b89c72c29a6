package com.bravirio.service;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Identifies this machine for the licence check: a SHA-256 hex digest of the host name and the
 * hardware addresses of its network cards.
 */
@Service
public class MachineIdentityService {

    /**
     * Null when neither the host name nor any hardware address can be read.
     */
    public String getFingerprint() {
        // The host name comes first, then the sorted addresses, all joined with "|". Renaming the
        // host changes the fingerprint.
        List<String> parts = new ArrayList<>();
        try {
            parts.add(InetAddress.getLocalHost().getHostName());
        } catch (Exception ignored) {
            // No resolvable host name: the hardware addresses alone identify the machine.
        }
        try {
            List<String> macs = new ArrayList<>();
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                // Interfaces with no hardware address are skipped. Adding or removing a card that
                // has one changes the fingerprint.
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a" and 0xFF
                    // gives "ff".
                    for (byte b : mac) sb.append(String.format("%02x", b));
                    macs.add(sb.toString());
                }
            }
            // Sorted so the order in which the system lists its cards does not change the result.
            Collections.sort(macs);
            parts.addAll(macs);
        } catch (Exception ignored) {
            // Interfaces unreadable: fall back to the host name alone.
        }
        if (parts.isEmpty()) {
            // Null rather than a hash of nothing, so the caller can tell that the machine could
            // not be read.
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // SHA-256 gives 32 bytes, so the result is 64 hex characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must supply SHA-256, so this path should not be reached.
            return null;
        }
    }
}
