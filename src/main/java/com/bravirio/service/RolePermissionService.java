package com.bravirio.service;

import com.bravirio.entity.RoleName;
import com.bravirio.entity.RolePermission;
import com.bravirio.repository.RolePermissionRepository;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RolePermissionService {

    /** All menu keys that can be toggled per role. */
    public static final List<String> MENU_KEYS = Arrays.asList(
        "pos", "products", "stockin", "adjustment", "returns",
        "customers", "suppliers", "reports", "urainvoices", "expenses",
        "accounts", "creditors", "debtors", "accounting", "settings",
        "users", "tables", "tabs", "kitchen"
    );

    private final RolePermissionRepository repository;

    public RolePermissionService(RolePermissionRepository repository) {
        this.repository = repository;
    }

    /** Returns the set of enabled menu keys for the given role. */
    @Transactional(readOnly = true)
    public Set<String> getEnabledMenuKeys(RoleName roleName) {
        return repository.findByRoleName(roleName).stream()
            .filter(RolePermission::isEnabled)
            .map(RolePermission::getMenuKey)
            .collect(Collectors.toSet());
    }

    /**
     * Returns all permissions as a map:
     *   roleName → (menuKey → enabled)
     */
    @Transactional(readOnly = true)
    public Map<String, Map<String, Boolean>> getAllPermissions() {
        // Every role gets every menu key, defaulting to false, so callers never see a missing key;
        // stored keys outside MENU_KEYS are still added.
        Map<String, Map<String, Boolean>> result = new LinkedHashMap<>();
        for (RoleName role : RoleName.values()) {
            Map<String, Boolean> perms = new LinkedHashMap<>();
            // Default: all false
            for (String key : MENU_KEYS) perms.put(key, false);
            // Override with DB values
            for (RolePermission rp : repository.findByRoleName(role)) {
                perms.put(rp.getMenuKey(), rp.isEnabled());
            }
            result.put(role.name(), perms);
        }
        return result;
    }

    /**
     * Save permissions from a flat form map.
     * Form keys are: "perm_<ROLE>_<menuKey>" with value "true" or absent.
     */
    @Transactional
    public void savePermissions(Map<String, String> params) {
        for (RoleName role : RoleName.values()) {
            for (String key : MENU_KEYS) {
                String paramKey = "perm_" + role.name() + "_" + key;
                boolean enabled = "true".equals(params.get(paramKey));
                // A missing row is created here, so a save also fills gaps for keys added later.
                RolePermission rp = repository.findByRoleNameAndMenuKey(role, key)
                    .orElseGet(() -> new RolePermission(role, key, false));
                rp.setEnabled(enabled);
                repository.save(rp);
            }
        }
    }

    // ── Default role → menu key mapping ─────────────────────────────────────

    private static final Set<String> DEFAULT_MENUS = new HashSet<>(Arrays.asList(
        "pos", "products", "stockin", "adjustment", "returns", "customers", "suppliers", "reports", "settings", "users"
    ));

    /**
     * Force ADMIN and MANAGER to have exactly the default menu set.
     */
    @Transactional
    public void alignDefaultMenus() {
        for (RoleName role : Arrays.asList(RoleName.ADMIN, RoleName.MANAGER)) {
            for (String key : MENU_KEYS) {
                RolePermission rp = repository.findByRoleNameAndMenuKey(role, key)
                    .orElseGet(() -> new RolePermission(role, key, false));
                rp.setEnabled(DEFAULT_MENUS.contains(key));
                repository.save(rp);
            }
        }
    }

    /** Wipe all permission records and re-seed defaults. */
    @Transactional
    public void resetToDefaults() {
        // Deleting first makes count zero, so seedDefaults takes the full-seed path rather than
        // only adding missing keys.
        repository.deleteAll();
        seedDefaults();
    }

    @Transactional
    public void seedDefaults() {
        // Existing rows are never changed here; only missing role and key pairs are added.
        if (repository.count() > 0) {
            ensureNewKeys();
            return; // never overwrite existing data
        }

        // ADMIN: default menus
        for (String key : MENU_KEYS) {
            repository.save(new RolePermission(RoleName.ADMIN, key, DEFAULT_MENUS.contains(key)));
        }

        // MANAGER: same defaults as ADMIN
        for (String key : MENU_KEYS) {
            repository.save(new RolePermission(RoleName.MANAGER, key, DEFAULT_MENUS.contains(key)));
        }

        // CASHIER: POS, Returns, Customers, Tables, Tabs
        Set<String> cashierEnabled = new HashSet<>(Arrays.asList(
            "pos", "returns", "customers", "tables", "tabs"));
        for (String key : MENU_KEYS) {
            repository.save(new RolePermission(RoleName.CASHIER, key, cashierEnabled.contains(key)));
        }

        // KITCHEN: kitchen display only
        Set<String> kitchenEnabled = new HashSet<>(Arrays.asList("kitchen"));
        for (String key : MENU_KEYS) {
            repository.save(new RolePermission(RoleName.KITCHEN, key, kitchenEnabled.contains(key)));
        }
    }

    /**
     * Ensure newly added menu keys have rows for all roles.
     * ADMIN and MANAGER: default menus. KITCHEN: kitchen only.
     * Other roles: POS/Returns/Customers/Tables/Tabs by default.
     */
    @Transactional
    public void ensureNewKeys() {
        Set<String> cashierEnabled = new HashSet<>(Arrays.asList("pos", "returns", "customers", "tables", "tabs"));
        Set<String> kitchenEnabled = new HashSet<>(Arrays.asList("kitchen"));
        // Any role besides ADMIN, MANAGER and KITCHEN gets the cashier set, including roles added
        // to RoleName later.
        for (RoleName role : RoleName.values()) {
            for (String key : MENU_KEYS) {
                if (!repository.findByRoleNameAndMenuKey(role, key).isPresent()) {
                    boolean enabled;
                    if (role == RoleName.ADMIN) {
                        enabled = DEFAULT_MENUS.contains(key);
                    } else if (role == RoleName.MANAGER) {
                        enabled = DEFAULT_MENUS.contains(key);
                    } else if (role == RoleName.KITCHEN) {
                        enabled = kitchenEnabled.contains(key);
                    } else {
                        enabled = cashierEnabled.contains(key);
                    }
                    repository.save(new RolePermission(role, key, enabled));
                }
            }
        }
    }
}
