/*
 * Restricts the application while the license check reports invalid. Calls to the POS API get a
 * 403 with a JSON error body. GET and POST requests matching the listed page patterns get a
 * message stored in the session and a redirect to that section's list page. When the license is
 * valid every request passes, and unlisted paths and other HTTP methods pass regardless. The
 * session message is picked up and cleared by NavPermissionAdvice on the next rendered page.
 */
package com.bravirio.web;

import com.bravirio.service.LicenseCheckService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;

public class LicenseEnforcementInterceptor implements HandlerInterceptor {

    /**
     * This session attribute name is shared with NavPermissionAdvice, which removes the value once
     * it has been shown.
     */
    static final String SESSION_KEY = "licenseBlockMessage";

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * These are Ant patterns: "*" matches exactly one path segment and "**" matches any number of
     * segments.
     */
    private static final List<String> BLOCKED_GET = Arrays.asList(
        "/pos",
        "/products/new",
        "/products/*/edit",
        "/stock-in/new",
        "/stock-adjustments/new",
        "/stock-adjustments/*/edit",
        "/users/new",
        "/users/*/edit"
    );

    private static final List<String> BLOCKED_POST = Arrays.asList(
        "/products",
        "/products/**",
        "/stock-in",
        "/stock-adjustments",
        "/stock-adjustments/**",
        "/users/new",
        "/users/*/edit",
        "/users/*/toggle-status"
    );

    /**
     * These patterns are checked before the method is looked at, so a request to them is refused
     * whatever its HTTP method.
     */
    private static final List<String> BLOCKED_API = Arrays.asList(
        "/api/pos/**"
    );

    private final LicenseCheckService licenseCheckService;

    public LicenseEnforcementInterceptor(LicenseCheckService licenseCheckService) {
        this.licenseCheckService = licenseCheckService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws IOException {
        if (licenseCheckService.isValid()) {
            return true;
        }

        // The servlet path excludes the context path, so the patterns match from the application
        // root.
        String path = request.getServletPath();
        String method = request.getMethod();

        // Block REST API endpoints too
        for (String pattern : BLOCKED_API) {
            if (MATCHER.match(pattern, path)) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("application/json");
                response.getWriter().write(
                    "{\"error\":\"License inactive. Please contact your vendor to renew.\"}");
                return false;
            }
        }

        boolean blocked = false;

        // Only GET and POST are ever checked against the page lists.
        if ("GET".equalsIgnoreCase(method)) {
            for (String pattern : BLOCKED_GET) {
                if (MATCHER.match(pattern, path)) {
                    blocked = true;
                    break;
                }
            }
        } else if ("POST".equalsIgnoreCase(method)) {
            for (String pattern : BLOCKED_POST) {
                if (MATCHER.match(pattern, path)) {
                    blocked = true;
                    break;
                }
            }
        }

        if (blocked) {
            String msg = licenseCheckService.getWarningMessage();
            // Falls back to a fixed message when the service gives null or an empty string.
            if (msg == null || msg.isEmpty()) {
                msg = "Your license is not active. Please contact your vendor to renew.";
            }
            request.getSession().setAttribute(SESSION_KEY, msg);
            String redirect = resolveRedirect(path);
            // Returning false after the redirect stops the handler from running.
            response.sendRedirect(redirect);
            return false;
        }

        return true;
    }

    /**
     * Maps a blocked path to the list page of its section. For example, "/products/7/edit" goes to
     * "/products" and "/pos" falls through to "/". The prefix "/stock-adjustment" also covers
     * "/stock-adjustments" paths.
     */
    private String resolveRedirect(String path) {
        if (path.startsWith("/products")) return "/products";
        if (path.startsWith("/stock-in")) return "/stock-in";
        if (path.startsWith("/stock-adjustment")) return "/stock-adjustments";
        if (path.startsWith("/users")) return "/users";
        return "/";
    }
}
