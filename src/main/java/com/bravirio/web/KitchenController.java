/*
 * Drives the kitchen screen. It lists open tabs that still hold unserved kitchen items, marks a
 * whole tab served, and moves a served tab back to open. An item is kitchen work when it has a
 * product flagged for the kitchen and is not yet marked served. The display and markServed apply
 * this same test, so the items shown are exactly the ones that get marked.
 */
package com.bravirio.web;

import com.bravirio.entity.Tab;
import com.bravirio.entity.TabItem;
import com.bravirio.entity.TabStatus;
import com.bravirio.repository.TabRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/kitchen")
public class KitchenController {

    private final TabRepository tabRepository;

    public KitchenController(TabRepository tabRepository) {
        this.tabRepository = tabRepository;
    }

    @GetMapping
    public String display(Model model) {
        // Newest opened tabs come first, and this order carries through to both tickets and the
        // map.
        List<Tab> allOpen = tabRepository.findByStatusOrderByOpenedAtDesc(TabStatus.OPEN);

        List<Tab> tickets = new ArrayList<>();
        // A LinkedHashMap keeps the ticket order. It is keyed by tab id so the view can look up
        // each ticket's pending items.
        Map<Long, List<TabItem>> kitchenItemsMap = new LinkedHashMap<>();

        for (Tab tab : allOpen) {
            // Items with no product are skipped.
            List<TabItem> kitchenItems = tab.getItems().stream()
                    .filter(i -> i.getProduct() != null && i.getProduct().isSendToKitchen() && !i.isKitchenServed())
                    .collect(Collectors.toList());
            // A tab with nothing pending is left off the screen entirely.
            if (!kitchenItems.isEmpty()) {
                tickets.add(tab);
                kitchenItemsMap.put(tab.getId(), kitchenItems);
            }
        }

        model.addAttribute("tickets", tickets);
        model.addAttribute("kitchenItemsMap", kitchenItemsMap);
        return "kitchen/display";
    }

    @PostMapping("/tabs/{id}/serve")
    public String markServed(@PathVariable Long id) {
        tabRepository.findById(id).ifPresent(tab -> {
            // Only an OPEN tab changes. An unknown id or any other status does nothing, and the
            // request still redirects.
            if (tab.getStatus() == TabStatus.OPEN) {
                tab.getItems().forEach(i -> {
                    if (i.getProduct() != null && i.getProduct().isSendToKitchen() && !i.isKitchenServed()) {
                        i.setKitchenServed(true);
                    }
                });
                // The tab becomes SERVED even if it had no pending items. Because the display
                // reads only OPEN tabs, the tab then drops off the screen.
                tab.setStatus(TabStatus.SERVED);
                tabRepository.save(tab);
            }
        });
        return "redirect:/kitchen";
    }

    @PostMapping("/tabs/{id}/reopen")
    public String reopen(@PathVariable Long id) {
        tabRepository.findById(id).ifPresent(tab -> {
            // Only the status is flipped. Items already marked served keep that flag, so a
            // reopened tab shows on the display only if it still has unserved kitchen items.
            if (tab.getStatus() == TabStatus.SERVED) {
                tab.setStatus(TabStatus.OPEN);
                tabRepository.save(tab);
            }
        });
        return "redirect:/kitchen";
    }
}
