/*
 * Serves the settings pages. Each GET fills the Spring model for a view, and each POST makes one
 * change and redirects back with a flash attribute. The business profile is a single row with id
 * 1. The business form, the restaurant toggles page and the license page all read that row. Each
 * of the two save handlers copies back the fields the other page owns, so neither page overwrites
 * the other's settings. CSV imports, EFRIS goods pulls and mobile sync are handed to services, and
 * their BatchImportResult returns to the import page in the flash attribute importResult.
 */
package com.bravirio.web;

import com.bravirio.dto.BatchImportResult;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Category;
import com.bravirio.entity.CategoryType;
import com.bravirio.entity.RoleName;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.service.BatchImportService;
import com.bravirio.service.LicenseCheckService;
import com.bravirio.service.MobileSyncService;
import com.bravirio.service.RolePermissionService;
import com.bravirio.service.efris.EfrisGoodsPullService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Settings pages: business profile (first-run setup), role permissions, and import.
 */
@Controller
public class SettingsController {

    private final BusinessProfileRepository businessProfileRepository;
    private final RolePermissionService rolePermissionService;
    private final BatchImportService batchImportService;
    private final LicenseCheckService licenseCheckService;
    private final CategoryRepository categoryRepository;
    /**
     * Sync and EFRIS services are used only by the import page's POST actions; the license service
     * also backs the license GET.
     */
    private final EfrisGoodsPullService efrisGoodsPullService;
    private final MobileSyncService mobileSyncService;

    /**
     * How often the local POS auto-syncs with the mobile portal. Shown on the import/sync page so
     * users know the wait before new data arrives. {@code mobile.sync.interval-ms} defaults to 15s.
     */
    @Value("${mobile.sync.interval-ms:15000}")
    private long mobileSyncIntervalMs;

    public SettingsController(BusinessProfileRepository businessProfileRepository,
                             RolePermissionService rolePermissionService,
                             BatchImportService batchImportService,
                             LicenseCheckService licenseCheckService,
                             CategoryRepository categoryRepository,
                             EfrisGoodsPullService efrisGoodsPullService,
                             MobileSyncService mobileSyncService) {
        this.businessProfileRepository = businessProfileRepository;
        this.rolePermissionService = rolePermissionService;
        this.batchImportService = batchImportService;
        this.licenseCheckService = licenseCheckService;
        this.categoryRepository = categoryRepository;
        this.efrisGoodsPullService = efrisGoodsPullService;
        this.mobileSyncService = mobileSyncService;
    }

    // ---- Business Profile ----

    @GetMapping("/settings/business")
    public String editBusinessProfile(Model model) {
        // The profile always lives at id 1; before first-run setup no row exists, so an empty
        // BusinessProfile is shown and the form renders blank.
        BusinessProfile profile = businessProfileRepository.findById(1L)
                .orElseGet(BusinessProfile::new);
        model.addAttribute("profile", profile);
        return "settings/business";
    }

    @PostMapping("/settings/business")
    public String saveBusinessProfile(@ModelAttribute("profile") BusinessProfile profile,
                                      Authentication authentication,
                                      RedirectAttributes redirectAttributes) {
        // Forcing id 1 makes save() write the single profile row whatever id was posted, and every
        // save marks first-run setup as done.
        profile.setId(1L);
        profile.setSetupComplete(true);

        // Only ROLE_ADMIN may change the TIN and the EFRIS/mobile portal URLs; for everyone else
        // the stored values are kept regardless of what was submitted.
        boolean isAdmin = authentication != null && authentication.getAuthorities()
                .contains(new SimpleGrantedAuthority("ROLE_ADMIN"));
        // When no row is stored yet, ifPresent does nothing, so on the first save the submitted
        // TIN and URLs are kept as posted even for non-admins.
        if (!isAdmin) {
            // The stored copy is read here because profile is the object freshly bound from the
            // form, not the persisted one.
            businessProfileRepository.findById(1L).ifPresent(existing -> {
                profile.setTin(existing.getTin());
                profile.setEfrisApiBaseUrl(existing.getEfrisApiBaseUrl());
                profile.setMobilePortalUrl(existing.getMobilePortalUrl());
            });
        }

        // The restaurant toggles are set on their own page, so the stored values are kept whatever
        // this form posts.
        businessProfileRepository.findById(1L).ifPresent(existing -> {
            // This second lookup is independent of the admin check, so admins also keep the stored
            // restaurant toggles.
            profile.setTableServiceEnabled(existing.isTableServiceEnabled());
            profile.setOpenTabsEnabled(existing.isOpenTabsEnabled());
            profile.setMenuModifiersEnabled(existing.isMenuModifiersEnabled());
            profile.setKitchenDisplayEnabled(existing.isKitchenDisplayEnabled());
        });
        // The bound form object replaces the stored row, so a field neither posted nor copied
        // above is saved with the value a new BusinessProfile starts with.
        businessProfileRepository.save(profile);
        // Here savedMessage holds a key-style string, while the category and restaurant handlers
        // put literal text in the same attribute.
        redirectAttributes.addFlashAttribute("savedMessage", "setup.saved");
        return "redirect:/settings/business";
    }

    // ---- Role Permissions ----

    @GetMapping("/settings/permissions")
    public String permissionsForm(Model model) {
        // MENU_KEYS supplies the rows of the grid, and each of the four roles gets its own set of
        // enabled keys for the checkbox columns.
        model.addAttribute("menuKeys", RolePermissionService.MENU_KEYS);
        model.addAttribute("adminEnabled", rolePermissionService.getEnabledMenuKeys(RoleName.ADMIN));
        model.addAttribute("managerEnabled", rolePermissionService.getEnabledMenuKeys(RoleName.MANAGER));
        model.addAttribute("cashierEnabled", rolePermissionService.getEnabledMenuKeys(RoleName.CASHIER));
        model.addAttribute("kitchenEnabled", rolePermissionService.getEnabledMenuKeys(RoleName.KITCHEN));
        return "settings/permissions";
    }

    @PostMapping("/settings/permissions")
    public String savePermissions(@RequestParam Map<String, String> params,
                                  RedirectAttributes redirectAttributes) {
        // All request parameters reach the service as one flat map. Unchecked checkboxes are not
        // sent by the browser, so only ticked entries appear in it.
        rolePermissionService.savePermissions(params);
        redirectAttributes.addFlashAttribute("savedMessage", "perm.saved");
        return "redirect:/settings/permissions";
    }

    /** Restores the out-of-the-box menu access for all roles. */
    @PostMapping("/settings/permissions/reset")
    public String resetPermissions(RedirectAttributes redirectAttributes) {
        rolePermissionService.resetToDefaults();
        redirectAttributes.addFlashAttribute("savedMessage", "perm.reset.done");
        return "redirect:/settings/permissions";
    }

    // ---- Batch Import ----

    @GetMapping("/settings/import")
    public String importPage(Model model) {
        // Integer division turns milliseconds into whole seconds: the default 15000 shows 15, and
        // a value of 1500 would show 1.
        model.addAttribute("mobileSyncIntervalSeconds", mobileSyncIntervalMs / 1000);
        return "settings/import";
    }

    @GetMapping("/settings/import/template/products")
    public ResponseEntity<byte[]> downloadProductsTemplate() {
        // The template text is encoded as UTF-8 to match the charset in the content type, and the
        // attachment disposition makes the browser save it under the given file name.
        byte[] bytes = batchImportService.productsTemplateCsv().getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"products_template.csv\"")
                .contentType(MediaType.parseMediaType("text/csv; charset=UTF-8"))
                .body(bytes);
    }

    @GetMapping("/settings/import/template/stockin")
    public ResponseEntity<byte[]> downloadStockInTemplate() {
        // Same download path as the products template, with the stock-in CSV text.
        byte[] bytes = batchImportService.stockInTemplateCsv().getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"stockin_template.csv\"")
                .contentType(MediaType.parseMediaType("text/csv; charset=UTF-8"))
                .body(bytes);
    }

    @PostMapping("/settings/import/products")
    public String importProducts(@RequestParam("file") MultipartFile file,
                                 RedirectAttributes redirectAttributes) {
        // MultipartFile.isEmpty is true both when no file was chosen and when the upload has no
        // content, so the service is never called without data.
        if (file.isEmpty()) {
            redirectAttributes.addFlashAttribute("importError", "Please select a CSV file to upload.");
            return "redirect:/settings/import";
        }
        // Only IOException is turned into an importError message; any other exception from the
        // service is not caught here.
        try {
            BatchImportResult result = batchImportService.importProducts(file);
            redirectAttributes.addFlashAttribute("importResult", result);
        } catch (IOException e) {
            redirectAttributes.addFlashAttribute("importError",
                    "Could not read the file: " + e.getMessage());
        }
        return "redirect:/settings/import";
    }

    @PostMapping("/settings/import/stockin")
    public String importStockIn(@RequestParam("file") MultipartFile file,
                                RedirectAttributes redirectAttributes) {
        // Same empty-file guard as the products import, so the stock-in service only receives a
        // file with content.
        if (file.isEmpty()) {
            redirectAttributes.addFlashAttribute("importError", "Please select a CSV file to upload.");
            return "redirect:/settings/import";
        }
        try {
            BatchImportResult result = batchImportService.importStockIn(file);
            redirectAttributes.addFlashAttribute("importResult", result);
        } catch (IOException e) {
            redirectAttributes.addFlashAttribute("importError",
                    "Could not read the file: " + e.getMessage());
        }
        return "redirect:/settings/import";
    }

    /**
     * Pulls the goods catalogue from EFRIS and shows the import result -- see
     * {@link com.bravirio.service.efris.EfrisGoodsPullService}.
     */
    @PostMapping("/settings/import/efris-goods")
    public String pullEfrisGoods(RedirectAttributes redirectAttributes) {
        // There is no try/catch here, so an exception from pullAll does not become a flash
        // message.
        BatchImportResult result = efrisGoodsPullService.pullAll();
        redirectAttributes.addFlashAttribute("importResult", result);
        return "redirect:/settings/import";
    }

    /**
     * One-click reconciliation of service categories -- see
     * EfrisGoodsPullService.reconcileServiceCategories.
     */
    @PostMapping("/settings/import/efris-goods/reconcile-services")
    public String reconcileEfrisServiceCategories(RedirectAttributes redirectAttributes) {
        // The result goes into the same importResult attribute, so the import page shows it like a
        // CSV import result.
        BatchImportResult result = efrisGoodsPullService.reconcileServiceCategories();
        redirectAttributes.addFlashAttribute("importResult", result);
        return "redirect:/settings/import";
    }

    /**
     * One-shot sync with the client-portal, for when you don't want to wait for the next
     * automatic sync. See {@link com.bravirio.service.MobileSyncService}.
     */
    @PostMapping("/settings/import/mobile-sync")
    public String syncMobileNow(RedirectAttributes redirectAttributes) {
        // Any exception, not only IO errors, is caught, and its message is shown in syncError, so
        // a failed sync still redirects back to the import page.
        try {
            mobileSyncService.syncNow();
            redirectAttributes.addFlashAttribute("syncMessage",
                    "Synced with client-portal - products, seller profile and suppliers pushed, any pending phone sales pulled in.");
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("syncError", "Sync failed: " + e.getMessage());
        }
        return "redirect:/settings/import";
    }

    /** Imports every invoice recorded on the phones that is not here yet. */
    @PostMapping("/settings/import/mobile-invoices")
    public String pullMobileInvoices(RedirectAttributes redirectAttributes) {
        try {
            // Success reuses importResult for the pulled invoices, while failure uses the same
            // syncError attribute as the sync-now action.
            redirectAttributes.addFlashAttribute("importResult", mobileSyncService.pullAllMobileInvoices());
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("syncError", "Sync failed: " + e.getMessage());
        }
        return "redirect:/settings/import";
    }

    /** Lists product categories and lets the user create new ones. */
    @GetMapping("/settings/categories")
    public String categoriesList(Model model) {
        // All categories are listed unpaged; the empty Category backs the create form and the enum
        // values fill the type choice.
        model.addAttribute("categories", categoryRepository.findAll());
        model.addAttribute("newCategory", new Category());
        model.addAttribute("categoryTypes", CategoryType.values());
        return "settings/categories";
    }

    @PostMapping("/settings/categories/new")
    public String createCategory(@RequestParam String name,
                                 @RequestParam(defaultValue = "") String icon,
                                 @RequestParam CategoryType type,
                                 RedirectAttributes ra) {
        // Name and type are required parameters, and a type value that is not a CategoryType
        // constant fails binding before this body runs.
        Category cat = new Category();
        // A whitespace-only name is stored as an empty name; trimming only removes surrounding spaces.
        cat.setName(name.trim());
        // A missing or blank icon is stored as null; any other icon is stored trimmed.
        cat.setIcon(icon.trim().isEmpty() ? null : icon.trim());
        cat.setType(type);
        categoryRepository.save(cat);
        // The message uses the trimmed name as saved.
        ra.addFlashAttribute("savedMessage", "Category '" + cat.getName() + "' created.");
        return "redirect:/settings/categories";
    }

    /**
     * Edits an existing category's name/icon/type, so a wrongly-typed one can be fixed
     * without re-syncing.
     */
    @PostMapping("/settings/categories/{id}/edit")
    public String updateCategory(@PathVariable Long id,
                                 @RequestParam String name,
                                 @RequestParam(defaultValue = "") String icon,
                                 @RequestParam CategoryType type,
                                 RedirectAttributes ra) {
        // An unknown id throws IllegalArgumentException, so no redirect or flash message happens.
        Category cat = categoryRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Category not found"));
        cat.setName(name.trim());
        cat.setIcon(icon.trim().isEmpty() ? null : icon.trim());
        cat.setType(type);
        categoryRepository.save(cat);
        ra.addFlashAttribute("savedMessage", "Category updated.");
        return "redirect:/settings/categories";
    }

    // ---- Restaurant & Bar feature toggles ----
    // Opt-in optional pages (Tables, Open Tabs, Menu Modifiers, Kitchen Display).
    // See: BusinessProfile fields tableServiceEnabled/openTabsEnabled/menuModifiersEnabled/kitchenDisplayEnabled.
    @GetMapping("/settings/restaurant")
    public String restaurantPage(Model model) {
        // Reads the same id 1 row as the business page; before setup an empty profile gives all
        // toggles their default values.
        BusinessProfile profile = businessProfileRepository.findById(1L)
                .orElseGet(BusinessProfile::new);
        model.addAttribute("profile", profile);
        return "settings/restaurant";
    }

    /**
     * An unchecked checkbox sends nothing, so defaultValue false turns an absent box into false
     * and all four toggles are written on every save.
     */
    @PostMapping("/settings/restaurant")
    public String saveRestaurant(@RequestParam(defaultValue = "false") boolean tableServiceEnabled,
                                 @RequestParam(defaultValue = "false") boolean openTabsEnabled,
                                 @RequestParam(defaultValue = "false") boolean menuModifiersEnabled,
                                 @RequestParam(defaultValue = "false") boolean kitchenDisplayEnabled,
                                 RedirectAttributes ra) {
        // Loading the stored row and changing only the toggles keeps the business fields intact;
        // with no row yet, a new profile gets id 1 and only these four fields set.
        BusinessProfile profile = businessProfileRepository.findById(1L)
                .orElseGet(BusinessProfile::new);
        profile.setId(1L);
        profile.setTableServiceEnabled(tableServiceEnabled);
        profile.setOpenTabsEnabled(openTabsEnabled);
        profile.setMenuModifiersEnabled(menuModifiersEnabled);
        profile.setKitchenDisplayEnabled(kitchenDisplayEnabled);
        businessProfileRepository.save(profile);
        ra.addFlashAttribute("savedMessage", "Restaurant &amp; Bar settings saved.");
        return "redirect:/settings/restaurant";
    }

    // ---- License ----
    // Shows the portal URL and the TIN, and runs an on-demand license check so the
    // subscription status can be seen without waiting for the next scheduled run.
    @PostMapping("/settings/license/check")
    public String checkLicenseNow(RedirectAttributes ra) {
        // The page reads only cached values, so checkNow runs first and the checkedNow flag lets
        // the view show that a fresh check was made.
        licenseCheckService.checkNow();
        ra.addFlashAttribute("checkedNow", true);
        return "redirect:/settings/license";
    }

    @GetMapping("/settings/license")
    public String licensePage(Model model) {
        // orElse(null) gives a null TIN before setup instead of an empty profile.
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        model.addAttribute("tin", profile != null ? profile.getTin() : null);
        // The portal URL shown here is a fixed string, not the profile's mobilePortalUrl.
        model.addAttribute("portalUrl", "https://portal.example");
        // All license values come from the service's cached state; loading this page does not
        // trigger a check.
        model.addAttribute("licStatus", licenseCheckService.getCachedStatus());
        model.addAttribute("licClient", licenseCheckService.getCachedClientName());
        model.addAttribute("licExpiry", licenseCheckService.getCachedExpiry());
        model.addAttribute("licDays", licenseCheckService.getCachedDaysRemaining());
        model.addAttribute("licValid", licenseCheckService.isValid());
        model.addAttribute("licRevoked", licenseCheckService.isRevoked());
        model.addAttribute("licWarning", licenseCheckService.getWarningMessage());
        return "settings/license";
    }

}
