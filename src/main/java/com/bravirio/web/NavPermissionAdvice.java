/*
 * Adds shared values to the model for every controller view: the signed-in user's enabled menu
 * keys and role name, the license warning, one-time block messages left in the session by the two
 * interceptors, and the set of optional modules switched on in the business profile. Each method
 * runs on every request that renders a model, before the handler's own attributes are added.
 */
package com.bravirio.web;

import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.LicenseCheckService;
import com.bravirio.service.RolePermissionService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class NavPermissionAdvice {

    private final RolePermissionService rolePermissionService;
    private final LicenseCheckService licenseCheckService;
    private final BusinessProfileRepository businessProfileRepository;

    public NavPermissionAdvice(RolePermissionService rolePermissionService,
                                LicenseCheckService licenseCheckService,
                                BusinessProfileRepository businessProfileRepository) {
        this.rolePermissionService = rolePermissionService;
        this.licenseCheckService = licenseCheckService;
        this.businessProfileRepository = businessProfileRepository;
    }

    @ModelAttribute("navPerms")
    public Set<String> navPerms(Authentication authentication) {
        // Spring Security's anonymous token reports itself as authenticated with the principal
        // string "anonymousUser", which is why the third test is needed. Such a request gets an
        // empty set.
        if (authentication == null || !authentication.isAuthenticated()
                || "anonymousUser".equals(authentication.getPrincipal())) {
            return Collections.emptySet();
        }
        // Only an AppUserPrincipal carries a role, so any other principal type also gets an empty
        // set.
        if (authentication.getPrincipal() instanceof AppUserPrincipal) {
            AppUserPrincipal principal = (AppUserPrincipal) authentication.getPrincipal();
            return rolePermissionService.getEnabledMenuKeys(principal.getUser().getRole().getName());
        }
        return Collections.emptySet();
    }

    @ModelAttribute("currentUserRole")
    public String currentUserRole(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated()
                || "anonymousUser".equals(authentication.getPrincipal())) {
            return null;
        }
        if (authentication.getPrincipal() instanceof AppUserPrincipal) {
            AppUserPrincipal principal = (AppUserPrincipal) authentication.getPrincipal();
            // Returns the enum constant's name, for example "ADMIN".
            return principal.getUser().getRole().getName().name();
        }
        return null;
    }

    @ModelAttribute("licenseWarning")
    public String licenseWarning() {
        return licenseCheckService.getWarningMessage();
    }

    @ModelAttribute("licenseBlockMessage")
    public String licenseBlockMessage(HttpSession session) {
        // Reads the value once and then removes it, so the license block message appears on one
        // page only.
        String msg = (String) session.getAttribute(LicenseEnforcementInterceptor.SESSION_KEY);
        if (msg != null) {
            session.removeAttribute(LicenseEnforcementInterceptor.SESSION_KEY);
        }
        return msg;
    }

    @ModelAttribute("navBlockMessage")
    public String navBlockMessage(HttpSession session) {
        String msg = (String) session.getAttribute(NavPermissionInterceptor.SESSION_KEY);
        // Uses the same read-once pattern for the permission message set by
        // NavPermissionInterceptor.
        if (msg != null) session.removeAttribute(NavPermissionInterceptor.SESSION_KEY);
        return msg;
    }

    @ModelAttribute("activeModules")
    public Set<String> activeModules() {
        // Adds one key per enabled profile flag. For example, if only open tabs and the kitchen
        // display are on, the result is {"OPEN_TABS", "KITCHEN_DISPLAY"}. With no profile row the
        // set is empty.
        return businessProfileRepository.findById(1L).map(p -> {
            Set<String> modules = new HashSet<>();
            if (p.isTableServiceEnabled()) modules.add("TABLE_SERVICE");
            if (p.isOpenTabsEnabled()) modules.add("OPEN_TABS");
            if (p.isMenuModifiersEnabled()) modules.add("MENU_MODIFIERS");
            if (p.isKitchenDisplayEnabled()) modules.add("KITCHEN_DISPLAY");
            return modules;
        }).orElse(Collections.emptySet());
    }
}
