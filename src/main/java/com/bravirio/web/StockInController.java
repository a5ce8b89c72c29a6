/*
 * Serves the stock-in screens under /stock-in: a paged, searchable list of purchases, a form for
 * entering a purchase with item rows, a read-only view, and a retry action. The list reads the
 * purchase repository directly, while saving, loading and resyncing go through PurchaseService. On
 * submit, rows without a product are dropped and the rest are checked; only then is the purchase
 * saved and the browser redirected to its view page. Every path that renders the form goes through
 * addFormAttributes, so supplier and product choices are present each time.
 */
package com.bravirio.web;

import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.PurchaseRepository;
import com.bravirio.service.PurchaseService;
import com.bravirio.service.SupplierService;
import com.bravirio.util.PageUtils;

import java.time.LocalDate;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/stock-in")
public class StockInController {

    /**
     * Number of empty item rows put on a new form, and put back when a submit leaves no row with a
     * product.
     */
    private static final int BLANK_ITEM_ROWS = 3;
    private static final int PAGE_SIZE = 25;

    private final PurchaseService purchaseService;
    private final PurchaseRepository purchaseRepository;
    private final SupplierService supplierService;
    private final ProductRepository productRepository;

    public StockInController(PurchaseService purchaseService,
                             PurchaseRepository purchaseRepository,
                             SupplierService supplierService,
                             ProductRepository productRepository) {
        this.purchaseService = purchaseService;
        this.purchaseRepository = purchaseRepository;
        this.supplierService = supplierService;
        this.productRepository = productRepository;
    }

    // -------------------------------------------------------------------------
    // List
    // -------------------------------------------------------------------------

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        // Only the trimmed text decides between listing everything and searching, but the raw q
        // goes back to the view so the search box keeps what was typed.
        String trimmed = q.trim();
        // A negative page is clamped to 0 because PageRequest.of rejects a negative index; results
        // come newest first by createdAt.
        PageRequest pageable = PageRequest.of(Math.max(0, page), PAGE_SIZE,
            Sort.by("createdAt").descending());
        Page<Purchase> result = trimmed.isEmpty()
            ? purchaseRepository.findAll(pageable)
            : purchaseRepository.search(trimmed, pageable);

        model.addAttribute("page", result);
        model.addAttribute("q", q);
        // The pager's page numbers are built by PageUtils from the result page.
        model.addAttribute("pageNums", PageUtils.pageNumbers(result));
        return "stockin/list";
    }

    // -------------------------------------------------------------------------
    // Create
    // -------------------------------------------------------------------------

    @GetMapping("/new")
    public String newForm(Model model) {
        Purchase purchase = new Purchase();
        // The new purchase starts with BLANK_ITEM_ROWS empty items so the form renders that many
        // input lines.
        for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
            purchase.getItems().add(new PurchaseItem());
        }
        addFormAttributes(model, purchase);
        return "stockin/form";
    }

    @PostMapping
    public String save(@ModelAttribute("purchase") Purchase purchase,
                       BindingResult bindingResult,
                       Model model,
                       RedirectAttributes redirectAttributes) {
        // A missing purchase date defaults to today's server date before any checks run.
        if (purchase.getPurchaseDate() == null) {
            purchase.setPurchaseDate(LocalDate.now());
        }

        // Drop item rows with no product selected
        purchase.getItems().removeIf(item -> item.getProduct() == null);

        // When every row was blank the list is now empty, so fresh blank rows are added back;
        // otherwise the form would render with no item inputs. itemsError holds a message key, not
        // text.
        if (purchase.getItems().isEmpty()) {
            model.addAttribute("itemsError", "stockin.error.noitems");
            for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
                purchase.getItems().add(new PurchaseItem());
            }
            addFormAttributes(model, purchase);
            return "stockin/form";
        }

        // Check quantity > 0 and cost is not negative
        for (PurchaseItem item : purchase.getItems()) {
            // A row fails when quantity is null or zero or below, or unit cost is null or
            // negative; a cost of exactly 0 passes. For example quantity 0 fails, while quantity 5
            // at cost 0.00 passes. The first bad row stops the check and the form is shown again
            // with the filtered rows, so rows dropped above do not come back.
            if (item.getQuantity() == null || item.getQuantity().signum() <= 0
                    || item.getUnitCost() == null || item.getUnitCost().signum() < 0) {
                model.addAttribute("itemsError", "stockin.error.invaliditem");
                addFormAttributes(model, purchase);
                return "stockin/form";
            }
        }

        // The id for the redirect is read from the instance the service returns; the flash message
        // survives the redirect.
        Purchase saved = purchaseService.save(purchase);
        redirectAttributes.addFlashAttribute("savedMessage", "stockin.saved");
        return "redirect:/stock-in/" + saved.getId();
    }

    // -------------------------------------------------------------------------
    // View
    // -------------------------------------------------------------------------

    @GetMapping("/{id}")
    public String view(@PathVariable Long id, Model model) {
        // Loading by id, and what happens for an unknown id, is left to the service.
        model.addAttribute("purchase", purchaseService.findById(id));
        return "stockin/view";
    }

    // -------------------------------------------------------------------------
    // Retry a failed sync
    // -------------------------------------------------------------------------

    @PostMapping("/{id}/retry")
    public String retry(@PathVariable Long id) {
        // After the resync the browser returns to the same view page, which shows the purchase as
        // it now stands.
        purchaseService.resync(id);
        return "redirect:/stock-in/" + id;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void addFormAttributes(Model model, Purchase purchase) {
        // Used by newForm and by both error paths of save, so a redisplayed form gets the same
        // supplier and product lists.
        model.addAttribute("purchase", purchase);
        model.addAttribute("suppliers", supplierService.findActive());
        model.addAttribute("products", productRepository.findByActiveTrue());
    }
}
