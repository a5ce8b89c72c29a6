/*
 * Runs at application startup as a CommandLineRunner with order 1, so it runs before runners with
 * higher order values such as the ledger cost backfill at 10. run seeds roles first, then the two
 * administrator accounts that need the ADMIN and MANAGER roles, then units, categories, the
 * business profile and the walk-in customer, and finally hands role permissions to
 * RolePermissionService. Each seeder checks the database before inserting, so repeated boots add
 * nothing twice. The checks differ: roles, users and the walk-in customer are checked one by one,
 * while units, categories and the profile are skipped as a whole once their table has any row.
 */
package com.bravirio.config;

import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Category;
import com.bravirio.entity.Customer;
import com.bravirio.entity.Role;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.Unit;
import com.bravirio.entity.User;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.CustomerRepository;
import com.bravirio.repository.RoleRepository;
import com.bravirio.repository.UnitRepository;
import com.bravirio.repository.UserRepository;
import com.bravirio.service.CustomerService;
import com.bravirio.service.RolePermissionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Seeds essential lookup/config data on startup. Lookup data and the two
 * default administrator accounts are only inserted when missing.
 * <p>
 * Seeds:
 * <ul>
 *   <li>One role per {@link RoleName}</li>
 *   <li>Two default administrator users (admin, admin2)</li>
 *   <li>Common units of measure</li>
 *   <li>Common product categories</li>
 *   <li>A default business profile</li>
 *   <li>A default walk-in customer</li>
 * </ul>
 */
@Component
@Order(1)
public class DataSeeder implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DataSeeder.class);

    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final UnitRepository unitRepository;
    private final CategoryRepository categoryRepository;
    private final BusinessProfileRepository businessProfileRepository;
    private final CustomerRepository customerRepository;
    private final PasswordEncoder passwordEncoder;
    /**
     * Used only at the end of run, after every role row has been ensured.
     */
    private final RolePermissionService rolePermissionService;

    public DataSeeder(RoleRepository roleRepository,
                      UserRepository userRepository,
                      UnitRepository unitRepository,
                      CategoryRepository categoryRepository,
                      BusinessProfileRepository businessProfileRepository,
                      CustomerRepository customerRepository,
                      PasswordEncoder passwordEncoder,
                      RolePermissionService rolePermissionService) {
        this.roleRepository = roleRepository;
        this.userRepository = userRepository;
        this.unitRepository = unitRepository;
        this.categoryRepository = categoryRepository;
        this.businessProfileRepository = businessProfileRepository;
        this.customerRepository = customerRepository;
        this.passwordEncoder = passwordEncoder;
        this.rolePermissionService = rolePermissionService;
    }

    @Override
    public void run(String... args) {
        // Roles must come first: seedAdminUsers looks up ADMIN and MANAGER by name and throws
        // IllegalStateException if either is absent, and an exception from a CommandLineRunner
        // stops application startup.
        seedRoles();
        seedAdminUsers();
        seedUnits();
        seedCategories();
        seedBusinessProfile();
        seedWalkInCustomer();
        // Called only after seedRoles has run, so a role row exists for every RoleName when
        // permission defaults are applied.
        rolePermissionService.seedDefaults();
        // Align existing roles' menu grants with the default menus.
        rolePermissionService.alignDefaultMenus();
    }

    /**
     * Checks each RoleName separately, so adding a constant to the enum inserts just that role on
     * the next boot and leaves existing rows untouched.
     */
    private void seedRoles() {
        for (RoleName roleName : RoleName.values()) {
            if (roleRepository.findByName(roleName).isEmpty()) {
                roleRepository.save(new Role(roleName));
            }
        }
    }

    /**
     * Creates each account with its default PIN, role and active flag only when it is missing, so a
     * PIN, role or status changed at runtime is kept across boots.
     */
    private void seedAdminUsers() {
        // Both lookups fail only if seedRoles did not store the role, since both names are
        // RoleName constants and seedRoles inserts one row per constant.
        Role adminRole = roleRepository.findByName(RoleName.ADMIN)
                .orElseThrow(() -> new IllegalStateException("ADMIN role missing"));
        Role managerRole = roleRepository.findByName(RoleName.MANAGER)
                .orElseThrow(() -> new IllegalStateException("MANAGER role missing"));

        // First administrator - ADMIN role.
        if (userRepository.findByUsername("admin").isEmpty()) {
            User admin = new User();
            admin.setFullName("Administrator 1");
            admin.setUsername("admin");
            // The PIN passes through the configured PasswordEncoder, so only its encoded form is
            // stored in pinHash and the login check must go through the same encoder.
            admin.setPinHash(passwordEncoder.encode("CHANGE_ME_ADMIN_PIN"));
            admin.setRole(adminRole);
            admin.setActive(true);
            userRepository.save(admin);
        }

        // Second administrator - MANAGER role.
        if (userRepository.findByUsername("admin2").isEmpty()) {
            User admin2 = new User();
            admin2.setFullName("Administrator 2");
            admin2.setUsername("admin2");
            admin2.setPinHash(passwordEncoder.encode("CHANGE_ME_ADMIN2_PIN"));
            admin2.setRole(managerRole);
            admin2.setActive(true);
            userRepository.save(admin2);
        }
    }

    private void seedUnits() {
        // All-or-nothing guard: one existing unit row, even a custom one, skips every default
        // below. A deleted default is therefore not restored on the next boot.
        if (unitRepository.count() > 0) return;
        unitRepository.save(new Unit("Pieces", "PCE"));
        unitRepository.save(new Unit("Kilogram", "103"));
        unitRepository.save(new Unit("Litre", "102"));
        unitRepository.save(new Unit("Box", "110"));
        unitRepository.save(new Unit("Packet", "PA"));
        unitRepository.save(new Unit("Carton", "CT"));
        unitRepository.save(new Unit("Bottle", "BO"));
    }

    private void seedCategories() {
        // Same all-or-nothing rule as seedUnits: if any category exists, none of the seven
        // defaults are inserted.
        if (categoryRepository.count() > 0) return;
        categoryRepository.save(new Category("General Goods", "📦"));
        categoryRepository.save(new Category("Beverages", "🥤"));
        categoryRepository.save(new Category("Food & Groceries", "🍞"));
        categoryRepository.save(new Category("Household", "🧼"));
        categoryRepository.save(new Category("Electronics", "🔌"));
        categoryRepository.save(new Category("Clothing", "👕"));
        categoryRepository.save(new Category("Stationery", "✏️"));
    }

    private void seedBusinessProfile() {
        // Inserts one profile built by the no-argument constructor only when the table is empty,
        // so at most one default profile is added and later edits to it are never overwritten.
        if (businessProfileRepository.count() == 0) {
            businessProfileRepository.save(new BusinessProfile());
        }
    }

    /**
     * Seeds the default walk-in customer if it does not exist yet.
     */
    private void seedWalkInCustomer() {
        // The case-insensitive lookup means a row whose name matches WALK_IN_NAME in different
        // letter case counts as present, so no second walk-in customer is created.
        if (customerRepository.findByNameIgnoreCase(CustomerService.WALK_IN_NAME).isEmpty()) {
            Customer c = new Customer();
            c.setName(CustomerService.WALK_IN_NAME);
            c.setActive(true);
            customerRepository.save(c);
        }
    }
}
