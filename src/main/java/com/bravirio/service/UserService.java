package com.bravirio.service;

import com.bravirio.dto.UserForm;
import com.bravirio.entity.Role;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.User;
import com.bravirio.repository.RoleRepository;
import com.bravirio.repository.UserRepository;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for user account maintenance.
 */
@Service
@Transactional
public class UserService {

    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final PasswordEncoder passwordEncoder;

    public UserService(UserRepository userRepository, RoleRepository roleRepository,
                       PasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
        this.passwordEncoder = passwordEncoder;
    }

    // ─── Read operations ────────────────────────────────────────────────────

    @Transactional(readOnly = true)
    public List<User> findAll() {
        // Sorted in memory by full name after loading every user.
        return userRepository.findAll().stream()
                .sorted(Comparator.comparing(User::getFullName))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public User findById(Long id) {
        return userRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("User not found: " + id));
    }

    // ─── Entity → Form mapping ──────────────────────────────────────────────

    /** Maps an existing {@link User} to a form DTO for the create/edit page. */
    public UserForm toForm(User user) {
        UserForm form = new UserForm();
        form.setId(user.getId());
        form.setFullName(user.getFullName());
        form.setUsername(user.getUsername());
        // Assumes every user has a role; a null role fails here.
        form.setRoleName(user.getRole().getName());
        form.setActive(user.isActive());
        // PIN fields are left blank: only the PIN hash is stored.
        return form;
    }

    // ─── Write operations ───────────────────────────────────────────────────

    /**
     * Creates a new user account.
     *
     * @throws IllegalArgumentException if the username is already taken or the PIN is invalid
     */
    public void createUser(UserForm form) {
        // Usernames are stored trimmed and lower-cased, so the uniqueness check is
        // case-insensitive only if every save goes through this normalisation.
        String username = form.getUsername().trim().toLowerCase();
        if (userRepository.existsByUsername(username)) {
            throw new IllegalArgumentException("user.error.username.taken");
        }

        // PIN is mandatory at creation time.
        if (form.getPin() == null || form.getPin().trim().isEmpty()) {
            throw new IllegalArgumentException("user.error.pin.required");
        }
        if (!form.getPin().equals(form.getConfirmPin())) {
            throw new IllegalArgumentException("user.error.pin.mismatch");
        }
        // Only 4 to 6 ASCII digits pass; "1234" is accepted, "123" or "12a4" are rejected.
        if (!form.getPin().matches("\\d{4,6}")) {
            throw new IllegalArgumentException("user.error.pin.length");
        }

        Role role = requireRole(form.getRoleName());

        User user = new User();
        user.setFullName(form.getFullName().trim());
        user.setUsername(username);
        // Only the encoded PIN is kept, which is why toForm cannot fill the PIN fields.
        user.setPinHash(passwordEncoder.encode(form.getPin()));
        user.setRole(role);
        user.setActive(true);

        userRepository.save(user);
    }

    /**
     * Saves changes to an existing user.
     *
     * @throws IllegalArgumentException if the new username is taken by another account
     */
    public void updateUser(Long id, UserForm form) {
        User user = findById(id);

        String username = form.getUsername().trim().toLowerCase();
        // Finding the same username on this user's own record is allowed, so saving without
        // renaming does not fail.
        userRepository.findByUsername(username).ifPresent(existing -> {
            if (!existing.getId().equals(id)) {
                throw new IllegalArgumentException("user.error.username.taken");
            }
        });

        user.setFullName(form.getFullName().trim());
        user.setUsername(username);
        user.setRole(requireRole(form.getRoleName()));

        // A blank PIN on edit means "leave the PIN as it is", unlike
        // create, where a PIN is mandatory.
        String pin = form.getPin();
        if (pin != null && !pin.trim().isEmpty()) {
            if (!pin.equals(form.getConfirmPin())) {
                throw new IllegalArgumentException("user.error.pin.mismatch");
            }
            if (!pin.matches("\\d{4,6}")) {
                throw new IllegalArgumentException("user.error.pin.length");
            }
            user.setPinHash(passwordEncoder.encode(pin));
        }

        userRepository.save(user);
    }

    /**
     * Toggles a user between active and inactive. Users cannot deactivate
     * themselves, and the last remaining active admin cannot be deactivated.
     *
     * @throws IllegalStateException if the operation would orphan the system
     */
    public void toggleActive(Long id, Long currentUserId) {
        User user = findById(id);

        // Reactivation skips the self and last-admin checks since it cannot reduce the number of
        // active admins.
        if (!user.isActive()) {
            // Reactivating is always safe
            user.setActive(true);
            userRepository.save(user);
            return;
        }

        if (user.getId().equals(currentUserId)) {
            throw new IllegalStateException("user.error.self.deactivate");
        }

        if (user.getRole().getName() == RoleName.ADMIN) {
            // The user being deactivated is still active here and is counted, so a count of 1
            // means this is the only active admin.
            long activeAdmins = userRepository.findAll().stream()
                    .filter(u -> u.isActive() && u.getRole().getName() == RoleName.ADMIN)
                    .count();
            if (activeAdmins <= 1) {
                throw new IllegalStateException("user.error.last.admin");
            }
        }

        user.setActive(false);
        userRepository.save(user);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private Role requireRole(RoleName roleName) {
        return roleRepository.findByName(roleName)
                .orElseThrow(() -> new IllegalArgumentException("Role not found: " + roleName));
    }
}
