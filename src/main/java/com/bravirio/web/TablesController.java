/*
 * Manages dining tables under /tables: a floor plan of active tables with per-status counts and
 * each table's current OPEN or SERVED tab, a manage page listing all tables with a form to add
 * one, and actions that change a table's status or remove it. Removal is soft: the table is marked
 * inactive and saved, so it drops off the floor plan, which loads only active tables, yet still
 * shows on the manage page, which loads all of them. Status changes and removal do nothing for an
 * unknown id.
 */
package com.bravirio.web;

import com.bravirio.entity.DiningTable;
import com.bravirio.entity.Tab;
import com.bravirio.entity.TabStatus;
import com.bravirio.entity.TableStatus;
import com.bravirio.repository.DiningTableRepository;
import com.bravirio.repository.TabRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
@RequestMapping("/tables")
public class TablesController {

    private final DiningTableRepository diningTableRepository;

    private final TabRepository tabRepository;
    public TablesController(DiningTableRepository diningTableRepository, TabRepository tabRepository) {
        this.diningTableRepository = diningTableRepository;
        this.tabRepository = tabRepository;
    }

    // ── Floor Plan ────────────────────────────────────────────────────────────

    @GetMapping
    public String floorPlan(Model model) {
        // Ordered by display order, then table number, so tables with equal display order fall
        // back to numeric order.
        List<DiningTable> tables = diningTableRepository.findByActiveTrueOrderByDisplayOrderAscTableNumberAsc();
        // Each count is its own pass over the list; a table whose status is none of these three is
        // counted in none of them.
        long available = tables.stream().filter(t -> t.getStatus() == TableStatus.AVAILABLE).count();
        long occupied  = tables.stream().filter(t -> t.getStatus() == TableStatus.OCCUPIED).count();
        long reserved  = tables.stream().filter(t -> t.getStatus() == TableStatus.RESERVED).count();
        // Maps a table id to the first OPEN or SERVED tab found for it; tables with no live tab
        // get no key, so the view must allow a missing entry. One repository query runs per table.
        Map<Long, Tab> activeTabByTable = new HashMap<>();
        Set<TabStatus> activeStatuses = Set.of(TabStatus.OPEN, TabStatus.SERVED);
        for (DiningTable t : tables) {
            tabRepository.findFirstByDiningTableIdAndStatusIn(t.getId(), activeStatuses)
                .ifPresent(tab -> activeTabByTable.put(t.getId(), tab));
        }
        model.addAttribute("tables", tables);
        model.addAttribute("available", available);
        model.addAttribute("occupied", occupied);
        model.addAttribute("reserved", reserved);
        model.addAttribute("activeTabByTable", activeTabByTable);
        return "tables/floorplan";
    }

    // ── Manage tables ─────────────────────────────────────────────────────────

    @GetMapping("/manage")
    public String manage(Model model) {
        model.addAttribute("tables", diningTableRepository.findAllByOrderByDisplayOrderAscTableNumberAsc());
        // An empty table object backs the add form on the manage page.
        model.addAttribute("newTable", new DiningTable());
        return "tables/manage";
    }

    @PostMapping("/manage")
    public String create(@ModelAttribute DiningTable table, RedirectAttributes ra) {
        // New tables always start AVAILABLE and active, whatever the form posted for those fields.
        table.setStatus(TableStatus.AVAILABLE);
        table.setActive(true);
        diningTableRepository.save(table);
        ra.addFlashAttribute("success", "Table added.");
        return "redirect:/tables/manage";
    }

    /**
     * The status parameter is bound by enum constant name, so it must match a TableStatus value;
     * the change is saved without looking at the table's tabs.
     */
    @PostMapping("/{id}/status")
    public String updateStatus(@PathVariable Long id, @RequestParam TableStatus status, RedirectAttributes ra) {
        diningTableRepository.findById(id).ifPresent(t -> {
            t.setStatus(status);
            diningTableRepository.save(t);
        });
        return "redirect:/tables";
    }

    @PostMapping("/{id}/delete")
    public String delete(@PathVariable Long id, RedirectAttributes ra) {
        // Soft delete; the success flash is set even when no table has that id.
        diningTableRepository.findById(id).ifPresent(t -> { t.setActive(false); diningTableRepository.save(t); });
        ra.addFlashAttribute("success", "Table removed.");
        return "redirect:/tables/manage";
    }
}
