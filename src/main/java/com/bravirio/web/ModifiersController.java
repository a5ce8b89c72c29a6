/*
 * Manages modifier groups and their options, and sets which groups belong to a product. Groups are
 * bound directly from form fields. Options are built from request parameters and attached to an
 * existing group. Every POST ends with a redirect to a page that re-reads its data, and flash
 * attributes carry the success notices across that redirect.
 */
package com.bravirio.web;

import com.bravirio.entity.Modifier;
import com.bravirio.entity.ModifierGroup;
import com.bravirio.repository.ModifierGroupRepository;
import com.bravirio.repository.ModifierRepository;
import com.bravirio.repository.ProductRepository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
@RequestMapping("/modifiers")
public class ModifiersController {

    private final ModifierGroupRepository groupRepository;
    private final ModifierRepository modifierRepository;
    private final ProductRepository productRepository;

    public ModifiersController(ModifierGroupRepository groupRepository,
                                 ModifierRepository modifierRepository,
                                 ProductRepository productRepository) {
        this.groupRepository = groupRepository;
        this.modifierRepository = modifierRepository;
        this.productRepository = productRepository;
    }

    @GetMapping
    public String list(Model model) {
        // Groups are sorted by display order, then by name. The empty ModifierGroup backs the
        // create form.
        model.addAttribute("groups", groupRepository.findAllByOrderByDisplayOrderAscNameAsc());
        model.addAttribute("newGroup", new ModifierGroup());
        return "modifiers/list";
    }

    @PostMapping("/groups")
    public String createGroup(@ModelAttribute ModifierGroup group, RedirectAttributes ra) {
        // Saves the bound fields as they arrive. The name in the message is read from the same
        // object.
        groupRepository.save(group);
        ra.addFlashAttribute("success", "Group '" + group.getName() + "' created.");
        return "redirect:/modifiers";
    }

    @PostMapping("/groups/{id}/delete")
    public String deleteGroup(@PathVariable Long id, RedirectAttributes ra) {
        // The success message is added whether or not a group had that id.
        groupRepository.deleteById(id);
        ra.addFlashAttribute("success", "Group deleted.");
        return "redirect:/modifiers";
    }

    @GetMapping("/groups/{id}")
    public String editGroup(@PathVariable Long id, Model model) {
        // An unknown id throws IllegalArgumentException instead of redirecting.
        ModifierGroup group = groupRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Group not found"));
        model.addAttribute("group", group);
        model.addAttribute("newOption", new Modifier());
        return "modifiers/edit";
    }

    @PostMapping("/groups/{id}")
    public String updateGroup(@PathVariable Long id,
                               @ModelAttribute ModifierGroup form,
                               RedirectAttributes ra) {
        // Copies only the name, the required and multi-select flags, and the display order onto
        // the loaded entity, so all other stored fields keep their values. If the id is unknown
        // nothing is saved, but the success message is still shown.
        groupRepository.findById(id).ifPresent(g -> {
            g.setName(form.getName());
            g.setRequired(form.isRequired());
            g.setMultiSelect(form.isMultiSelect());
            g.setDisplayOrder(form.getDisplayOrder());
            groupRepository.save(g);
        });
        ra.addFlashAttribute("success", "Group updated.");
        return "redirect:/modifiers/groups/" + id;
    }

    /**
     * The price adjustment and display order default to 0 when omitted. An unknown group id saves
     * nothing and redirects without a message.
     */
    @PostMapping("/groups/{id}/options")
    public String addOption(@PathVariable Long id,
                            @RequestParam String name,
                            @RequestParam(defaultValue = "0") BigDecimal priceAdjustment,
                            @RequestParam(defaultValue = "0") int displayOrder,
                            RedirectAttributes ra) {
        groupRepository.findById(id).ifPresent(g -> {
            Modifier m = new Modifier();
            m.setGroup(g);
            m.setName(name);
            m.setPriceAdjustment(priceAdjustment);
            m.setDisplayOrder(displayOrder);
            modifierRepository.save(m);
        });
        return "redirect:/modifiers/groups/" + id;
    }

    /**
     * groupId only chooses the redirect page; the option is deleted by its own id.
     */
    @PostMapping("/options/{optionId}/delete")
    public String deleteOption(@PathVariable Long optionId,
                                @RequestParam Long groupId,
                                RedirectAttributes ra) {
        modifierRepository.deleteById(optionId);
        return "redirect:/modifiers/groups/" + groupId;
    }

    /**
     * If no box is ticked the parameter is absent and groupIds is null. An empty list is then
     * assigned, which removes every group from the product. Ids that match no group are dropped by
     * findAllById.
     */
    @PostMapping("/products/{productId}/assign")
    public String assignToProduct(@PathVariable Long productId,
                                   @RequestParam(required = false) List<Long> groupIds,
                                   RedirectAttributes ra) {
        productRepository.findById(productId).ifPresent(p -> {
            List<ModifierGroup> selected = groupIds != null
                    ? groupRepository.findAllById(groupIds)
                    : new ArrayList<>();
            // A mutable list, because Hibernate clears and refills the stored collection on save.
            p.setModifierGroups(selected);
            productRepository.save(p);
        });
        ra.addFlashAttribute("success", "Modifier groups saved.");
        // Returns to the product's edit page even when the product id matched nothing.
        return "redirect:/products/" + productId + "/edit";
    }
}
