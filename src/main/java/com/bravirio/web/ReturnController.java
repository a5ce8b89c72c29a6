/*
 * Handles credit notes (returns) under /returns. The list is searchable and shows the newest notes
 * first. Creating one takes two steps: choose a sale, then fill in a form with one blank row for
 * each sale line. The POST keeps only rows with a positive quantity, checks the reason fields and
 * calls CreditNoteService.create. On a validation failure it reshows the form with an error key
 * and the remaining returnable quantity per product. View, approve, reject, retry and query each
 * delegate to CreditNoteService for one note and redirect back to its page.
 */
package com.bravirio.web;

import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteItem;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.CreditNoteService;
import com.bravirio.service.SaleService;
import com.bravirio.util.PageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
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
@RequestMapping("/returns")
public class ReturnController {

    private static final int PAGE_SIZE = 25;

    private final CreditNoteService creditNoteService;
    private final CreditNoteRepository creditNoteRepository;
    private final SaleService saleService;

    public ReturnController(CreditNoteService creditNoteService,
                            CreditNoteRepository creditNoteRepository,
                            SaleService saleService) {
        this.creditNoteService = creditNoteService;
        this.creditNoteRepository = creditNoteRepository;
        this.saleService = saleService;
    }

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        String term = q.trim();
        // Newest credit notes first, by creditNoteDate; search and paging rules match the product
        // list.
        PageRequest pageable = PageRequest.of(Math.max(0, page), PAGE_SIZE, Sort.by("creditNoteDate").descending());
        Page<CreditNote> creditNotes = term.isEmpty()
                ? creditNoteRepository.findAll(pageable)
                : creditNoteRepository.search(term, pageable);
        model.addAttribute("page", creditNotes);
        model.addAttribute("q", q);
        model.addAttribute("pageNums", PageUtils.pageNumbers(creditNotes));
        return "returns/list";
    }

    @GetMapping("/new")
    public String newForm(@RequestParam(required = false) Long saleId, Model model) {
        // Without a saleId the user first picks a sale from the full list of sales.
        if (saleId == null) {
            model.addAttribute("sales", saleService.findAll());
            return "returns/select-sale";
        }
        Sale sale = saleService.findById(saleId);
        CreditNote creditNote = new CreditNote();
        creditNote.setOriginalSale(sale);
        // One empty row for each sale line, carrying only the product, so the form can ask for a
        // quantity per line. A product sold on two lines gets two rows.
        for (SaleItem saleItem : sale.getItems()) {
            CreditNoteItem item = new CreditNoteItem();
            item.setProduct(saleItem.getProduct());
            creditNote.getItems().add(item);
        }
        addFormAttributes(model, creditNote, sale);
        return "returns/form";
    }

    @PostMapping
    public String create(@ModelAttribute("creditNote") CreditNote creditNote,
                         Model model,
                         @AuthenticationPrincipal AppUserPrincipal principal,
                         RedirectAttributes redirectAttributes) {
        // The original sale is bound from the submitted form. Without it there is nothing to
        // return against, so the user goes back to sale selection.
        Sale sale = creditNote.getOriginalSale();
        if (sale == null) {
            return "redirect:/returns/new";
        }

        // Keep only the lines submitted with a positive quantity.
        List<CreditNoteItem> itemsToReturn = new ArrayList<>();
        for (CreditNoteItem item : creditNote.getItems()) {
            // Rows with a null, zero or negative quantity are dropped. For example, submitted
            // quantities 2, 0 and empty leave only the first row.
            if (item.getQuantity() != null && item.getQuantity().signum() > 0) {
                itemsToReturn.add(item);
            }
        }

        if (itemsToReturn.isEmpty()) {
            return reshowForm(model, creditNote, sale, "return.error.noitems");
        }
        // A reason code is always required.
        if (isBlank(creditNote.getReasonCode())) {
            return reshowForm(model, creditNote, sale, "return.error.reasonrequired");
        }
        // Code "105" also needs a free-text reason, and it reuses the same error key as a missing
        // code.
        if ("105".equals(creditNote.getReasonCode()) && isBlank(creditNote.getReason())) {
            return reshowForm(model, creditNote, sale, "return.error.reasonrequired");
        }

        // The submitted rows are kept so the reshown form still holds every line of the sale.
        List<CreditNoteItem> submitted = creditNote.getItems();
        // CreditNoteService sees only the rows with a positive quantity.
        creditNote.setItems(itemsToReturn);
        try {
            CreditNote saved = creditNoteService.create(creditNote, principal.getUser());
            redirectAttributes.addFlashAttribute("savedMessage", "return.saved");
            return "redirect:/returns/" + saved.getId();
        } catch (IllegalArgumentException e) {
            creditNote.setItems(submitted);
            return reshowForm(model, creditNote, sale, "return.error.invalidqty");
        }
    }

    @GetMapping("/{id}")
    public String view(@PathVariable Long id, Model model) {
        model.addAttribute("creditNote", creditNoteService.findById(id));
        return "returns/view";
    }

    @PostMapping("/{id}/approve")
    public String approve(@PathVariable Long id,
                          @AuthenticationPrincipal AppUserPrincipal principal,
                          RedirectAttributes redirectAttributes) {
        // The acting user is passed with the approval, and the same holds for rejection below.
        creditNoteService.approve(id, principal.getUser());
        redirectAttributes.addFlashAttribute("savedMessage", "return.approved");
        return "redirect:/returns/" + id;
    }

    @PostMapping("/{id}/reject")
    public String reject(@PathVariable Long id,
                         @AuthenticationPrincipal AppUserPrincipal principal,
                         RedirectAttributes redirectAttributes) {
        creditNoteService.reject(id, principal.getUser());
        redirectAttributes.addFlashAttribute("savedMessage", "return.rejected");
        return "redirect:/returns/" + id;
    }

    @PostMapping("/{id}/retry")
    public String retry(@PathVariable Long id) {
        // Retry redirects back to the note page without a flash message.
        creditNoteService.resync(id);
        return "redirect:/returns/" + id;
    }

    @PostMapping("/{id}/query")
    public String query(@PathVariable Long id, RedirectAttributes redirectAttributes) {
        // The status-query result is flashed so the note page can show it after the redirect.
        redirectAttributes.addFlashAttribute("queryResult", creditNoteService.queryEfrisStatus(id));
        return "redirect:/returns/" + id;
    }

    private String reshowForm(Model model, CreditNote creditNote, Sale sale, String errorKey) {
        model.addAttribute("itemsError", errorKey);
        addFormAttributes(model, creditNote, sale);
        return "returns/form";
    }

    private void addFormAttributes(Model model, CreditNote creditNote, Sale sale) {
        model.addAttribute("creditNote", creditNote);
        model.addAttribute("sale", sale);
        // Remaining returnable quantities come per product from CreditNoteService, and an empty
        // map is used when there is no sale.
        model.addAttribute("remaining", sale != null
                ? creditNoteService.remainingReturnableByProduct(sale)
                : Collections.emptyMap());
    }

    private boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank.
        return value == null || value.trim().isEmpty();
    }
}
