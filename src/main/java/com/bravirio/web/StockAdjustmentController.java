/*
 * Handles listing, creating, viewing, editing and retrying stock adjustments. Create and update
 * both force the direction to DECREASE and drop rows with no product. They then validate in a
 * fixed order: at least one row, a non-blank reason, a positive quantity per row and enough stock.
 * The first failure redisplays the form with an itemsError key. Create checks stock against
 * StockService.currentStock and update against StockAdjustmentService.baselineStock for the stored
 * adjustment, and addFormAttributes shows the same figures beside each product.
 */
package com.bravirio.web;

import com.bravirio.entity.AdjustmentDirection;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockAdjustment;
import com.bravirio.entity.StockAdjustmentItem;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.StockAdjustmentRepository;
import com.bravirio.service.StockAdjustmentService;
import com.bravirio.service.StockService;
import com.bravirio.util.PageUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
@RequestMapping("/stock-adjustments")
public class StockAdjustmentController {

    /**
     * Number of adjustments per list page.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Number of empty item rows added to a form so the user has space to enter products.
     */
    private static final int BLANK_ITEM_ROWS = 3;

    private final StockAdjustmentService stockAdjustmentService;
    private final StockAdjustmentRepository stockAdjustmentRepository;
    private final ProductRepository productRepository;
    private final StockService stockService;

    public StockAdjustmentController(StockAdjustmentService stockAdjustmentService,
                                    StockAdjustmentRepository stockAdjustmentRepository,
                                    ProductRepository productRepository,
                                    StockService stockService) {
        this.stockAdjustmentService = stockAdjustmentService;
        this.stockAdjustmentRepository = stockAdjustmentRepository;
        this.productRepository = productRepository;
        this.stockService = stockService;
    }

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        String trimmed = q.trim();
        // A negative page number is clamped, so page=-2 asks for page 0; the newest adjustments
        // come first.
        PageRequest pageable = PageRequest.of(Math.max(0, page), PAGE_SIZE,
                Sort.by("createdAt").descending());
        // A blank or whitespace-only q lists everything; otherwise the trimmed text goes to the
        // repository search, while the untrimmed q is put back in the model for the search box.
        Page<StockAdjustment> result = trimmed.isEmpty()
                ? stockAdjustmentRepository.findAll(pageable)
                : stockAdjustmentRepository.search(trimmed, pageable);
        model.addAttribute("page", result);
        model.addAttribute("q", q);
        // PageUtils turns the page result into the numbers the pager links show.
        model.addAttribute("pageNums", PageUtils.pageNumbers(result));
        return "stockadjustment/list";
    }

    @GetMapping("/new")
    public String newForm(Model model) {
        StockAdjustment adjustment = new StockAdjustment();
        // A new adjustment starts with three empty rows.
        for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
            adjustment.getItems().add(new StockAdjustmentItem());
        }
        addFormAttributes(model, adjustment);
        return "stockadjustment/form";
    }

    @PostMapping
    public String save(@ModelAttribute("adjustment") StockAdjustment adjustment,
                       BindingResult bindingResult,
                       Model model,
                       RedirectAttributes redirectAttributes) {
        // Any submitted direction is overridden, so the insufficient-stock check below always
        // applies on create.
        adjustment.setDirection(AdjustmentDirection.DECREASE);
        if (adjustment.getAdjustmentDate() == null) {
            adjustment.setAdjustmentDate(LocalDate.now());
        }
        // Rows with no product chosen are dropped before validation, so a form left with its three
        // untouched rows counts as having no items.
        adjustment.getItems().removeIf(item -> item.getProduct() == null);
        if (adjustment.getItems().isEmpty()) {
            model.addAttribute("itemsError", "stockadjustment.error.noitems");
            // Every row was removed above, so blank rows are added back to give the form something
            // to show.
            for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
                adjustment.getItems().add(new StockAdjustmentItem());
            }
            addFormAttributes(model, adjustment);
            return "stockadjustment/form";
        }
        // On a missing reason, the submitted rows are kept and no blank rows are added.
        if (adjustment.getReason() == null || adjustment.getReason().trim().isEmpty()) {
            model.addAttribute("itemsError", "stockadjustment.error.reasonrequired");
            addFormAttributes(model, adjustment);
            return "stockadjustment/form";
        }
        // Rows of one product are added together against its stock.
        Map<Long, BigDecimal> requested = new HashMap<>();
        // Rows for one product build a running total that is checked after each row. With stock 6
        // and rows of 3 and 4, the first total of 3 passes and the second total of 7 exceeds 6, so
        // the form is rejected.
        for (StockAdjustmentItem item : adjustment.getItems()) {
            // A missing, zero or negative quantity is rejected; this is checked per row before
            // that row's stock check.
            if (item.getQuantity() == null || item.getQuantity().signum() <= 0) {
                model.addAttribute("itemsError", "stockadjustment.error.invaliditem");
                addFormAttributes(model, adjustment);
                return "stockadjustment/form";
            }
            if (adjustment.getDirection() == AdjustmentDirection.DECREASE
                    && requested.merge(item.getProduct().getId(), item.getQuantity(), BigDecimal::add)
                            .compareTo(stockService.currentStock(item.getProduct())) > 0) {
                model.addAttribute("itemsError", "stockadjustment.error.insufficientstock");
                addFormAttributes(model, adjustment);
                return "stockadjustment/form";
            }
        }
        // Redirects to the view page of the new id returned by the service.
        StockAdjustment saved = stockAdjustmentService.save(adjustment);
        redirectAttributes.addFlashAttribute("savedMessage", "stockadjustment.saved");
        return "redirect:/stock-adjustments/" + saved.getId();
    }

    @GetMapping("/{id}")
    public String view(@PathVariable Long id, Model model) {
        model.addAttribute("adjustment", stockAdjustmentService.findById(id));
        return "stockadjustment/view";
    }

    @PostMapping("/{id}/retry")
    public String retry(@PathVariable Long id) {
        // Asks the service to resync the adjustment and always returns to its view page; no
        // sync-status check is made here.
        stockAdjustmentService.resync(id);
        return "redirect:/stock-adjustments/" + id;
    }

    @GetMapping("/{id}/edit")
    public String editForm(@PathVariable Long id, Model model) {
        StockAdjustment adjustment = stockAdjustmentService.findById(id);
        // Synced adjustments and increases are not editable.
        if (adjustment.getEfrisSyncStatus() == EfrisSyncStatus.SYNCED
                || adjustment.getDirection() == AdjustmentDirection.INCREASE) {
            return "redirect:/stock-adjustments/" + id;
        }
        // Blank rows are appended after the adjustment's existing items so more products can be
        // added on edit.
        for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
            adjustment.getItems().add(new StockAdjustmentItem());
        }
        addFormAttributes(model, adjustment);
        return "stockadjustment/form";
    }

    @PostMapping("/{id}")
    public String update(@PathVariable Long id,
                         @ModelAttribute("adjustment") StockAdjustment adjustment,
                         BindingResult bindingResult,
                         Model model,
                         RedirectAttributes redirectAttributes) {
        // The same guard as editForm is applied again because this POST can arrive without the
        // edit form having been shown.
        StockAdjustment existing = stockAdjustmentService.findById(id);
        if (existing.getEfrisSyncStatus() == EfrisSyncStatus.SYNCED
                || existing.getDirection() == AdjustmentDirection.INCREASE) {
            return "redirect:/stock-adjustments/" + id;
        }
        // The path id overrides any posted id, so the service updates that record and
        // addFormAttributes looks up the stored adjustment when the form is redisplayed.
        adjustment.setId(id);
        // Direction stays locked to DECREASE regardless of what was submitted.
        adjustment.setDirection(AdjustmentDirection.DECREASE);
        if (adjustment.getAdjustmentDate() == null) {
            adjustment.setAdjustmentDate(LocalDate.now());
        }
        adjustment.getItems().removeIf(item -> item.getProduct() == null);
        if (adjustment.getItems().isEmpty()) {
            model.addAttribute("itemsError", "stockadjustment.error.noitems");
            for (int i = 0; i < BLANK_ITEM_ROWS; i++) {
                adjustment.getItems().add(new StockAdjustmentItem());
            }
            addFormAttributes(model, adjustment);
            return "stockadjustment/form";
        }
        if (adjustment.getReason() == null || adjustment.getReason().trim().isEmpty()) {
            model.addAttribute("itemsError", "stockadjustment.error.reasonrequired");
            addFormAttributes(model, adjustment);
            return "stockadjustment/form";
        }
        // Same running-total check as on create, except that each total is compared with the
        // service's baseline for the stored adjustment instead of current stock.
        Map<Long, BigDecimal> requested = new HashMap<>();
        for (StockAdjustmentItem item : adjustment.getItems()) {
            if (item.getQuantity() == null || item.getQuantity().signum() <= 0) {
                model.addAttribute("itemsError", "stockadjustment.error.invaliditem");
                addFormAttributes(model, adjustment);
                return "stockadjustment/form";
            }
            if (adjustment.getDirection() == AdjustmentDirection.DECREASE
                    && requested.merge(item.getProduct().getId(), item.getQuantity(), BigDecimal::add)
                            .compareTo(stockAdjustmentService.baselineStock(item.getProduct(), existing)) > 0) {
                model.addAttribute("itemsError", "stockadjustment.error.insufficientstock");
                addFormAttributes(model, adjustment);
                return "stockadjustment/form";
            }
        }
        // Validation has passed at this point, so the service writes the changes to the adjustment
        // with this id.
        stockAdjustmentService.update(id, adjustment);
        redirectAttributes.addFlashAttribute("savedMessage", "stockadjustment.saved");
        return "redirect:/stock-adjustments/" + id;
    }

    private void addFormAttributes(Model model, StockAdjustment adjustment) {
        model.addAttribute("adjustment", adjustment);
        // Only active products are offered, and each gets a stock figure in the map below.
        List<Product> products = productRepository.findByActiveTrue();
        model.addAttribute("products", products);
        // When editing an existing adjustment, stock is shown against its baseline -- see
        // StockAdjustmentService.baselineStock.
        StockAdjustment existing = (adjustment.getId() == null) ? null
                : stockAdjustmentService.findById(adjustment.getId());
        Map<Long, String> stockByProduct = new HashMap<>();
        for (Product product : products) {
            BigDecimal stock = (existing == null) ? stockService.currentStock(product)
                    : stockAdjustmentService.baselineStock(product, existing);
            // toPlainString avoids exponent notation, so a stock of 1E+3 is shown as 1000.
            stockByProduct.put(product.getId(), stock.toPlainString());
        }
        model.addAttribute("stockByProduct", stockByProduct);
    }
}
