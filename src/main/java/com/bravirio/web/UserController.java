/*
 * Serves the user administration pages under /users: a paged, name-sorted list with optional
 * search, create and edit forms, and a toggle for a user's active status. The edit form, update
 * and toggle handlers read the caller's authorities from the security context and turn non-admins
 * away from accounts whose stored role is admin. Create and update also replace a submitted admin
 * role with manager for non-admins before the service sees the form. Service failures come back as
 * exceptions whose message is used as the view's error key, and each success redirects to the list
 * with a flash message key.
 */
package com.bravirio.web;

import com.bravirio.dto.UserForm;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.User;
import com.bravirio.repository.UserRepository;
import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.UserService;
import com.bravirio.util.PageUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/users")
public class UserController {

    /**
     * Fixed page size; a request cannot change it.
     */
    private static final int PAGE_SIZE = 25;

    private final UserService userService;
    private final UserRepository userRepository;

    public UserController(UserService userService, UserRepository userRepository) {
        this.userService = userService;
        this.userRepository = userRepository;
    }

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        String trimmed = q.trim();
        // Negative page numbers are clamped to zero, so page=-3 gives the first page; results are
        // always ordered by fullName ascending.
        PageRequest pageable = PageRequest.of(Math.max(0, page), PAGE_SIZE, Sort.by("fullName").ascending());
        // A blank or whitespace-only q falls back to the unfiltered listing; otherwise the trimmed
        // text goes to search.
        Page<User> result = trimmed.isEmpty()
                ? userRepository.findAll(pageable)
                : userRepository.search(trimmed, pageable);
        model.addAttribute("page", result);
        // The raw q, not the trimmed one, is echoed so the search box shows exactly what was
        // typed.
        model.addAttribute("q", q);
        model.addAttribute("pageNums", PageUtils.pageNumbers(result));
        return "users/list";
    }

    @GetMapping("/new")
    public String newForm(Model model) {
        model.addAttribute("userForm", new UserForm());
        model.addAttribute("roles", allowedRoles());
        model.addAttribute("isNew", true);
        return "users/form";
    }

    @PostMapping("/new")
    public String create(@ModelAttribute("userForm") UserForm form,
                         Model model,
                         RedirectAttributes redirectAttributes) {
        // Must run before createUser so that a non-admin cannot create an admin account.
        enforceRoleLimit(form);
        try {
            userService.createUser(form);
            redirectAttributes.addFlashAttribute("savedMessage", "user.saved");
            return "redirect:/users";
        } catch (IllegalArgumentException e) {
            // The exception message is used as a message key for the view; roles and isNew are
            // added again because the re-rendered form needs them, while the bound form stays in
            // the model through @ModelAttribute.
            model.addAttribute("errorKey", e.getMessage());
            model.addAttribute("roles", allowedRoles());
            model.addAttribute("isNew", true);
            return "users/form";
        }
    }

    @GetMapping("/{id}/edit")
    public String editForm(@PathVariable Long id, Model model,
                           RedirectAttributes redirectAttributes) {
        User user = userService.findById(id);
        // The check uses the role stored on the account, not anything submitted, so a non-admin is
        // redirected before the form is filled.
        if (!isAdmin() && user.getRole().getName() == RoleName.ADMIN) {
            redirectAttributes.addFlashAttribute("errorKey", "user.error.nopermission");
            return "redirect:/users";
        }
        model.addAttribute("userForm", userService.toForm(user));
        model.addAttribute("roles", allowedRoles());
        model.addAttribute("isNew", false);
        return "users/form";
    }

    @PostMapping("/{id}/edit")
    public String update(@PathVariable Long id,
                         @ModelAttribute("userForm") UserForm form,
                         Model model,
                         RedirectAttributes redirectAttributes) {
        // The stored role is checked before enforceRoleLimit, so a non-admin cannot change an
        // existing admin even by submitting a lower role.
        User existing = userService.findById(id);
        if (!isAdmin() && existing.getRole().getName() == RoleName.ADMIN) {
            redirectAttributes.addFlashAttribute("errorKey", "user.error.nopermission");
            return "redirect:/users";
        }
        enforceRoleLimit(form);
        try {
            userService.updateUser(id, form);
            redirectAttributes.addFlashAttribute("savedMessage", "user.saved");
            return "redirect:/users";
        } catch (IllegalArgumentException e) {
            model.addAttribute("errorKey", e.getMessage());
            model.addAttribute("roles", allowedRoles());
            model.addAttribute("isNew", false);
            // The path id is set on the form before re-rendering so the form refers to the account
            // being edited.
            form.setId(id);
            return "users/form";
        }
    }

    @PostMapping("/{id}/toggle-status")
    public String toggleStatus(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // Read outside the try; it is null when the principal is not an AppUserPrincipal, and is
        // passed to toggleActive as it is.
        Long currentUserId = currentUserId();
        try {
            User user = userService.findById(id);
            if (!isAdmin() && user.getRole().getName() == RoleName.ADMIN) {
                redirectAttributes.addFlashAttribute("errorKey", "user.error.nopermission");
                return "redirect:/users";
            }
            // The status is captured before the toggle so the flash message describes the change
            // made: an active user yields user.toggle.deactivated.
            boolean wasActive = user.isActive();
            userService.toggleActive(id, currentUserId);
            redirectAttributes.addFlashAttribute("savedMessage",
                    wasActive ? "user.toggle.deactivated" : "user.toggle.activated");
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught here; other exceptions, including
            // IllegalArgumentException, propagate out of the handler.
            redirectAttributes.addFlashAttribute("errorKey", e.getMessage());
        }
        return "redirect:/users";
    }

    /**
     * True only when an authentication exists and its authorities contain exactly ROLE_ADMIN; a
     * missing authentication counts as non-admin.
     */
    private boolean isAdmin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getAuthorities()
                .contains(new SimpleGrantedAuthority("ROLE_ADMIN"));
    }

    /**
     * Admins get every RoleName value; everyone else gets a fixed list of three roles that leaves
     * out ADMIN.
     */
    private List<RoleName> allowedRoles() {
        if (isAdmin()) return Arrays.asList(RoleName.values());
        return Arrays.asList(RoleName.MANAGER, RoleName.CASHIER, RoleName.KITCHEN);
    }

    // Non-admins may not assign the admin role; it is downgraded to manager.
    private void enforceRoleLimit(UserForm form) {
        if (!isAdmin() && form.getRoleName() == RoleName.ADMIN) {
            form.setRoleName(RoleName.MANAGER);
        }
    }

    /**
     * Returns null rather than throwing when there is no authentication or its principal is
     * another type.
     */
    private Long currentUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof AppUserPrincipal) {
            return ((AppUserPrincipal) auth.getPrincipal()).getUser().getId();
        }
        return null;
    }
}
