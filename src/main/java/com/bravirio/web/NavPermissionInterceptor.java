/*
 * Keeps non-admin users out of whole modules whose menu key their role does not have enabled. A
 * blocked request gets a message in the session, read once by NavPermissionAdvice, and a redirect
 * to the dashboard. Patterns are tried in insertion order and the first match decides. Paths
 * outside the listed modules always pass.
 */
package com.bravirio.web;

import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.RolePermissionService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;

public class NavPermissionInterceptor implements HandlerInterceptor {

    static final String SESSION_KEY = "navBlockMessage";
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    // pattern → menu permission key (covers whole module including sub-paths)
    private static final Map<String, String> PROTECTED = new LinkedHashMap<>();
    static {
        PROTECTED.put("/settings/**",   "settings");
        PROTECTED.put("/tables/**",     "tables");
        PROTECTED.put("/tabs/**",       "tabs");
        PROTECTED.put("/kitchen/**",    "kitchen");
        PROTECTED.put("/modifiers/**",  "settings");
    }

    private final RolePermissionService rolePermissionService;

    public NavPermissionInterceptor(RolePermissionService rolePermissionService) {
        this.rolePermissionService = rolePermissionService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {

        String path = request.getServletPath();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        // ADMIN always passes
        if (auth != null && auth.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN"))) {
            return true;
        }

        for (Map.Entry<String, String> entry : PROTECTED.entrySet()) {
            if (MATCHER.match(entry.getKey(), path)) {
                String requiredKey = entry.getValue();
                // A request without an AppUserPrincipal passes, even on a protected path.
                if (auth != null && auth.getPrincipal() instanceof AppUserPrincipal) {
                    AppUserPrincipal principal = (AppUserPrincipal) auth.getPrincipal();
                    Set<String> perms = rolePermissionService.getEnabledMenuKeys(
                            principal.getUser().getRole().getName());
                    if (!perms.contains(requiredKey)) {
                        request.getSession().setAttribute(SESSION_KEY,
                            "You don't have permission to access that module.");
                        response.sendRedirect("/");
                        return false;
                    }
                }
                // Only the first matching pattern is checked; later patterns are ignored.
                break;
            }
        }
        return true;
    }
}
