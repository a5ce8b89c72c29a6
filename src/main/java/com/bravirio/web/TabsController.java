/*
 * Runs tabs under /tabs: opening one, optionally on a dining table that then becomes OCCUPIED,
 * adding and removing items, and closing it by settling, splitting or voiding. A tab is live while
 * OPEN or SERVED and final once SETTLED or VOIDED; every mutating action except create first
 * rejects a final tab. Settling and splitting copy the tab's items into one or more HeldSale
 * records and redirect to /pos with the first held sale's id as resumeTab. Each way of closing a
 * tab returns its table to AVAILABLE through freeTable.
 */
package com.bravirio.web;

import com.bravirio.entity.DiningTable;
import com.bravirio.entity.HeldSale;
import com.bravirio.entity.HeldSaleItem;
import com.bravirio.entity.Modifier;
import com.bravirio.entity.ModifierGroup;
import com.bravirio.entity.Product;
import com.bravirio.entity.Tab;
import com.bravirio.entity.TabItem;
import com.bravirio.entity.TabStatus;
import com.bravirio.entity.TableStatus;
import com.bravirio.repository.DiningTableRepository;
import com.bravirio.repository.HeldSaleRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.TabItemRepository;
import com.bravirio.repository.TabRepository;
import com.bravirio.security.AppUserPrincipal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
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
@RequestMapping("/tabs")
public class TabsController {

    private final TabRepository tabRepository;
    private final TabItemRepository tabItemRepository;
    private final ProductRepository productRepository;
    private final HeldSaleRepository heldSaleRepository;
    private final DiningTableRepository diningTableRepository;

    public TabsController(TabRepository tabRepository,
                          TabItemRepository tabItemRepository,
                          ProductRepository productRepository,
                          HeldSaleRepository heldSaleRepository,
                          DiningTableRepository diningTableRepository) {
        this.tabRepository = tabRepository;
        this.tabItemRepository = tabItemRepository;
        this.productRepository = productRepository;
        this.heldSaleRepository = heldSaleRepository;
        this.diningTableRepository = diningTableRepository;
    }

    /**
     * Shows live tabs only, newest opened first.
     */
    @GetMapping
    public String list(Model model) {
        model.addAttribute("openTabs",
            tabRepository.findByStatusInOrderByOpenedAtDesc(Set.of(TabStatus.OPEN, TabStatus.SERVED)));
        return "tabs/list";
    }

    // ── Settlement history ────────────────────────────────────────────────────
    @GetMapping("/history")
    public String history(@RequestParam(required = false) String date, Model model) {
        // All closed tabs are loaded and the date filter runs in memory. The date must be ISO
        // yyyy-MM-dd, or LocalDate.parse throws. Matching uses the opening date, so a tab opened
        // before midnight and settled after it is listed under its opening day.
        List<Tab> all = tabRepository.findByStatusInOrderByOpenedAtDesc(
                Set.of(TabStatus.SETTLED, TabStatus.VOIDED));
        if (date != null && !date.isBlank()) {
            LocalDate d = LocalDate.parse(date);
            all = all.stream().filter(t -> t.getOpenedAt().toLocalDate().equals(d))
                    .collect(Collectors.toList());
        }
        long settledCount = all.stream().filter(t -> t.getStatus() == TabStatus.SETTLED).count();
        long voidedCount  = all.stream().filter(t -> t.getStatus() == TabStatus.VOIDED).count();
        // Revenue sums getTotal over settled tabs only; voided tabs are counted but add nothing.
        BigDecimal settledRevenue = all.stream()
            .filter(t -> t.getStatus() == TabStatus.SETTLED)
            .map(Tab::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.addAttribute("tabs", all);
        model.addAttribute("date", date);
        model.addAttribute("settledCount", settledCount);
        model.addAttribute("voidedCount", voidedCount);
        model.addAttribute("settledRevenue", settledRevenue);
        return "tabs/history";
    }

    @GetMapping("/new")
    public String newForm(@RequestParam(required = false) Long tableId, Model model) {
        model.addAttribute("tab", new Tab());
        model.addAttribute("tables", diningTableRepository.findByActiveTrueOrderByDisplayOrderAscTableNumberAsc());
        // Carries the table id through so the form can preselect it; null when the form is opened
        // without one.
        model.addAttribute("preselectedTableId", tableId);
        return "tabs/new";
    }

    @PostMapping("/new")
    public String create(@ModelAttribute Tab tab,
                         @RequestParam(required = false) Long tableId,
                         Authentication auth) {
        // Opener, status and opening time are set here, overriding anything posted for them.
        tab.setOpenedBy(userName(auth));
        tab.setStatus(TabStatus.OPEN);
        tab.setOpenedAt(LocalDateTime.now());
        // An unknown tableId leaves the tab without a table. A blank name takes the table's
        // display name, and the table is saved as OCCUPIED before the tab itself is saved.
        if (tableId != null) {
            diningTableRepository.findById(tableId).ifPresent(t -> {
                tab.setDiningTable(t);
                if (tab.getTabName() == null || tab.getTabName().isBlank()) {
                    tab.setTabName(t.getDisplayName());
                }
                t.setStatus(TableStatus.OCCUPIED);
                diningTableRepository.save(t);
            });
        }
        Tab saved = tabRepository.save(tab);
        return "redirect:/tabs/" + saved.getId();
    }

    @GetMapping("/{id}")
    public String view(@PathVariable Long id, Model model) {
        // An unknown tab id raises IllegalArgumentException instead of rendering a page.
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        List<Product> products = productRepository.findByActiveTrue();
        // Keyed by product id as a string, in product order; each entry lists that product's
        // modifier groups as maps of id, name, required, multiSelect and options, where each
        // option carries id, name and adj (its price adjustment). Products without modifier groups
        // get no key.
        Map<String, List<Map<String, Object>>> modifiersMap = new LinkedHashMap<>();
        for (Product p : products) {
            if (p.getModifierGroups() != null && !p.getModifierGroups().isEmpty()) {
                List<Map<String, Object>> groups = new ArrayList<>();
                for (ModifierGroup g : p.getModifierGroups()) {
                    Map<String, Object> gMap = new LinkedHashMap<>();
                    gMap.put("id", g.getId());
                    gMap.put("name", g.getName());
                    gMap.put("required", g.isRequired());
                    gMap.put("multiSelect", g.isMultiSelect());
                    List<Map<String, Object>> opts = new ArrayList<>();
                    for (Modifier opt : g.getOptions()) {
                        Map<String, Object> oMap = new LinkedHashMap<>();
                        oMap.put("id", opt.getId());
                        oMap.put("name", opt.getName());
                        oMap.put("adj", opt.getPriceAdjustment());
                        opts.add(oMap);
                    }
                    gMap.put("options", opts);
                    groups.add(gMap);
                }
                modifiersMap.put(String.valueOf(p.getId()), groups);
            }
        }

        // True when any item whose product goes to the kitchen is not yet marked served; settle
        // and split use the same test to refuse closing.
        boolean kitchenPending = tab.getItems().stream()
            .anyMatch(i -> i.getProduct() != null && i.getProduct().isSendToKitchen() && !i.isKitchenServed());
        model.addAttribute("tab", tab);
        model.addAttribute("products", products);
        model.addAttribute("modifierGroupsMap", modifiersMap);
        model.addAttribute("kitchenPending", kitchenPending);
        return "tabs/view";
    }

    @PostMapping("/{id}/items")
    public String addItem(@PathVariable Long id,
                          @RequestParam Long productId,
                          @RequestParam BigDecimal quantity,
                          @RequestParam(required = false) String modifiersNote,
                          @RequestParam(required = false) BigDecimal priceAdjustment,
                          Authentication auth, RedirectAttributes ra) {
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        // Final tabs take no new items; the flash names the status in lower case, such as
        // "settled".
        if (tab.getStatus() == TabStatus.SETTLED || tab.getStatus() == TabStatus.VOIDED) {
            ra.addFlashAttribute("error", "Tab is already " + tab.getStatus().name().toLowerCase() + ".");
            return "redirect:/tabs/" + id;
        }
        // Quantity must be positive; fractional amounts are allowed since it is a BigDecimal.
        if (quantity.signum() <= 0) {
            ra.addFlashAttribute("error", "Quantity must be greater than zero.");
            return "redirect:/tabs/" + id;
        }
        Product product = productRepository.findById(productId)
            .orElseThrow(() -> new IllegalArgumentException("Product not found"));
        
        // The unit price is the product's selling price plus any nonzero adjustment, and the
        // adjustment comes from the request, so it is first bounded by isWithinModifierRange. For
        // example, a price of 10.00 with an adjustment of 1.50 inside the range gives 11.50; a
        // zero or missing adjustment skips the check.
        BigDecimal unitPrice = product.getSellingPrice();
        boolean hasPriceAdjustment = priceAdjustment != null && priceAdjustment.compareTo(BigDecimal.ZERO) != 0;
        if (hasPriceAdjustment && !isWithinModifierRange(product, priceAdjustment)) {
            ra.addFlashAttribute("error", "Invalid price adjustment.");
            return "redirect:/tabs/" + id;
        }
        if (hasPriceAdjustment) {
            unitPrice = unitPrice.add(priceAdjustment);
        }

        boolean hasModifiers = modifiersNote != null && !modifiersNote.isBlank();

        boolean merged = false;

        BigDecimal finalUnitPrice = unitPrice;
        // A null or blank note normalizes to "", so it matches lines stored with a null note.
        String normalizedNote = hasModifiers ? modifiersNote.trim() : "";

        // A line matches on the same product, an equal unit price by compareTo (11.5 equals
        // 11.50), the same trimmed note, and not yet kitchen-served; the first match wins.
        Optional<TabItem> existing =
            tab.getItems().stream()
                .filter(candidate ->
                    candidate.getProduct().getId().equals(productId) &&
                    candidate.getUnitPrice().compareTo(finalUnitPrice) == 0 &&
                    Objects.equals(
                        candidate.getModifiersNote() == null ? "" : candidate.getModifiersNote().trim(),
                        normalizedNote) &&
                    // Don't merge into items the kitchen has already served — they must show as a new pending line
                    !candidate.isKitchenServed()
                )
                .findFirst();

        if (existing.isPresent()) {
            TabItem i = existing.get();
            // Merging only raises the quantity; the line keeps its original addedAt and addedBy.
            i.setQuantity(i.getQuantity().add(quantity));
            tabItemRepository.save(i);
            merged = true;
        }

        if (!merged) {
            // A new line stores the trimmed note only when it is non-blank; otherwise the note is
            // left unset.
            TabItem item = new TabItem();
            item.setTab(tab);
            item.setProduct(product);
            item.setQuantity(quantity);
            item.setUnitPrice(unitPrice);
            item.setAddedAt(LocalDateTime.now());
            item.setAddedBy(userName(auth));

            if (hasModifiers) {
                item.setModifiersNote(modifiersNote.trim());
            }

            tabItemRepository.save(item);
        }

        // After adding a new kitchen item to a SERVED tab, revert to OPEN
        if (!merged && tab.getStatus() == TabStatus.SERVED && product.isSendToKitchen()) {
            // Only a new line of a kitchen product reopens the tab; merges and non-kitchen
            // products leave the status as it is.
            tab.setStatus(TabStatus.OPEN);
            tabRepository.save(tab);
        }

        return "redirect:/tabs/" + id;
    }

    @PostMapping("/{id}/items/{itemId}/remove")
    public String removeItem(@PathVariable Long id, @PathVariable Long itemId, RedirectAttributes ra) {
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        if (tab.getStatus() == TabStatus.SETTLED || tab.getStatus() == TabStatus.VOIDED) {
            ra.addFlashAttribute("error", "Tab is already " + tab.getStatus().name().toLowerCase() + ".");
            return "redirect:/tabs/" + id;
        }
        // Only an item of this tab is removed.
        tabItemRepository.findById(itemId).filter(i -> i.getTab().getId().equals(id))
            .ifPresent(tabItemRepository::delete);
        // The redirect happens whether or not anything was deleted, and no message tells the user.
        return "redirect:/tabs/" + id;
    }

    @PostMapping("/{id}/settle")
    public String settle(@PathVariable Long id,
                         RedirectAttributes ra) {
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        if (tab.getStatus() == TabStatus.SETTLED || tab.getStatus() == TabStatus.VOIDED) {
            ra.addFlashAttribute("error", "Tab is already " + tab.getStatus().name().toLowerCase() + ".");
            return "redirect:/tabs/" + id;
        }
        // Settling needs at least one item and no kitchen line still pending.
        if (tab.getItems().isEmpty()) {
            ra.addFlashAttribute("error", "Cannot settle an empty tab.");
            return "redirect:/tabs/" + id;
        }
        boolean kitchenPending = tab.getItems().stream()
            .anyMatch(i -> i.getProduct() != null && i.getProduct().isSendToKitchen() && !i.isKitchenServed());
        if (kitchenPending) {
            ra.addFlashAttribute("error", "Cannot settle — order is still in the kitchen. Wait for the kitchen to mark it ready.");
            return "redirect:/tabs/" + id;
        }
        // The held sale is saved first so it has an id and identity for its items to point at,
        // then saved again once the items are attached. Each copied item carries product, quantity
        // and unit price only.
        HeldSale held = new HeldSale();
        held.setNote("Tab: " + tab.getTabName());
        held.setHeldAt(LocalDateTime.now());
        HeldSale savedHeld = heldSaleRepository.save(held);
        for (TabItem ti : tab.getItems()) {
            HeldSaleItem hi = new HeldSaleItem();
            hi.setHeldSale(savedHeld);
            hi.setProduct(ti.getProduct());
            hi.setQuantity(ti.getQuantity());
            hi.setUnitPrice(ti.getUnitPrice());
            savedHeld.getItems().add(hi);
        }
        heldSaleRepository.save(savedHeld);
        // The tab is closed and its table freed before the redirect hands the held sale to the POS
        // screen.
        tab.setStatus(TabStatus.SETTLED);
        tab.setClosedAt(LocalDateTime.now());
        freeTable(tab);
        tabRepository.save(tab);
        return "redirect:/pos?resumeTab=" + savedHeld.getId();
    }

    @GetMapping("/{id}/split")
    public String splitForm(@PathVariable Long id, Model model) {
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        model.addAttribute("tab", tab);
        return "tabs/split";
    }

    @PostMapping("/{id}/split")
    public String split(@PathVariable Long id,
                        @RequestParam(defaultValue = "2") int ways,
                        RedirectAttributes ra) {
        // ways is clamped to 2..20, so 1 becomes 2 and 50 becomes 20.
        if (ways < 2) ways = 2;
        if (ways > 20) ways = 20;
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        if (tab.getStatus() == TabStatus.SETTLED || tab.getStatus() == TabStatus.VOIDED) {
            ra.addFlashAttribute("error", "Tab is already " + tab.getStatus().name().toLowerCase() + ".");
            return "redirect:/tabs/" + id;
        }
        if (tab.getItems().isEmpty()) {
            ra.addFlashAttribute("error", "Cannot split an empty tab.");
            return "redirect:/tabs/" + id;
        }
        boolean kitchenPending = tab.getItems().stream()
            .anyMatch(i -> i.getProduct() != null && i.getProduct().isSendToKitchen() && !i.isKitchenServed());
        if (kitchenPending) {
            ra.addFlashAttribute("error", "Cannot split — order is still in the kitchen. Wait for the kitchen to mark it ready.");
            return "redirect:/tabs/" + id;
        }
        // One held sale per share, each holding every item at a fractional quantity and the
        // original unit price.
        BigDecimal divisor = BigDecimal.valueOf(ways);
        List<Long> heldIds = new ArrayList<>();
        for (int i = 1; i <= ways; i++) {
            HeldSale held = new HeldSale();
            held.setNote("Split " + i + "/" + ways + ": " + tab.getTabName());
            held.setHeldAt(LocalDateTime.now());
            HeldSale savedHeld = heldSaleRepository.save(held);
            for (TabItem ti : tab.getItems()) {
                HeldSaleItem hi = new HeldSaleItem();
                hi.setHeldSale(savedHeld);
                hi.setProduct(ti.getProduct());
                // The last share takes what the rounded shares leave, so the shares add up to the tab.
                BigDecimal share = ti.getQuantity().divide(divisor, 4, RoundingMode.HALF_UP);
                // For quantity 1 split 3 ways, share is 0.3333, so shares 1 and 2 get 0.3333 and
                // share 3 gets 1 - 0.6666 = 0.3334. For quantity 2 it is 0.6667, 0.6667 and
                // 0.6666.
                hi.setQuantity(i < ways ? share : ti.getQuantity().subtract(share.multiply(BigDecimal.valueOf(ways - 1))));
                hi.setUnitPrice(ti.getUnitPrice());
                savedHeld.getItems().add(hi);
            }
            heldSaleRepository.save(savedHeld);
            // Ids are kept in share order; only the first goes into the redirect, and the rest
            // stay saved as held sales.
            heldIds.add(savedHeld.getId());
        }
        tab.setStatus(TabStatus.SETTLED);
        tab.setClosedAt(LocalDateTime.now());
        freeTable(tab);
        tabRepository.save(tab);
        return "redirect:/pos?resumeTab=" + heldIds.get(0);
    }

    @PostMapping("/{id}/void")
    public String voidTab(@PathVariable Long id,
                          RedirectAttributes ra) {
        Tab tab = tabRepository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Tab not found: " + id));
        if (tab.getStatus() == TabStatus.SETTLED || tab.getStatus() == TabStatus.VOIDED) {
            ra.addFlashAttribute("error", "Tab is already " + tab.getStatus().name().toLowerCase() + ".");
            return "redirect:/tabs/" + id;
        }
        // Voiding creates no held sale; the items stay on the tab, and the tab is marked VOIDED.
        tab.setStatus(TabStatus.VOIDED);
        tab.setClosedAt(LocalDateTime.now());
        freeTable(tab);
        tabRepository.save(tab);
        ra.addFlashAttribute("info", "Tab '" + tab.getTabName() + "' voided.");
        return "redirect:/tabs";
    }

    /**
     * Works out the lowest and highest total adjustment reachable by choosing options, then checks
     * the value lies between them inclusive. A multi-select group can have all its options chosen,
     * so its positive adjustments add to the maximum and the rest to the minimum. A single-choice
     * group adds only its largest and smallest option, each compared with 0. For a single group of
     * +1 and +2 and a multi group of +0.5 and -0.3, the range is -0.3 to 2.5. With no groups the
     * range is 0 to 0.
     */
    private boolean isWithinModifierRange(Product product, BigDecimal adjustment) {
        BigDecimal min = BigDecimal.ZERO;
        BigDecimal max = BigDecimal.ZERO;
        if (product.getModifierGroups() != null) {
            for (ModifierGroup g : product.getModifierGroups()) {
                BigDecimal groupMin = BigDecimal.ZERO;
                BigDecimal groupMax = BigDecimal.ZERO;
                for (Modifier opt : g.getOptions()) {
                    BigDecimal adj = opt.getPriceAdjustment();
                    if (adj == null) continue;
                    if (g.isMultiSelect()) {
                        if (adj.signum() > 0) groupMax = groupMax.add(adj);
                        else groupMin = groupMin.add(adj);
                    } else {
                        groupMax = groupMax.max(adj);
                        groupMin = groupMin.min(adj);
                    }
                }
                min = min.add(groupMin);
                max = max.add(groupMax);
            }
        }
        // Only the bounds are checked, so any value between min and max passes.
        return adjustment.compareTo(min) >= 0 && adjustment.compareTo(max) <= 0;
    }

    private void freeTable(Tab tab) {
        // A tab without a table leaves nothing to free; otherwise the table is set AVAILABLE and
        // saved.
        if (tab.getDiningTable() != null) {
            DiningTable t = tab.getDiningTable();
            t.setStatus(TableStatus.AVAILABLE);
            diningTableRepository.save(t);
        }
    }

    private String userName(Authentication auth) {
        // A null authentication, or a principal of another type, gives "Unknown".
        if (auth != null && auth.getPrincipal() instanceof AppUserPrincipal u) return u.getUsername();
        return "Unknown";
    }
}
