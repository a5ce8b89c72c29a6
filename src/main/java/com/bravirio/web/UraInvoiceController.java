/*
 * Serves a search page for invoices held by the remote EFRIS service, and every return path
 * renders the "ura-invoices/list" view. The search method first echoes the request filters into
 * the model. It returns the empty form when no start date is given, and stops early with a message
 * if the business profile with id 1 is missing or lacks EFRIS settings, or if the date range is
 * too long. Otherwise it builds a parameter map for EfrisApiClient, copies the result's status and
 * paging into the model, and groups the returned rows by device number for display.
 */
package com.bravirio.web;

import com.bravirio.dto.efris.UraInvoiceQueryResult;
import com.bravirio.dto.efris.UraInvoiceRow;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.service.efris.EfrisApiClient;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/ura-invoices")
public class UraInvoiceController {

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository profileRepository;

    public UraInvoiceController(EfrisApiClient efrisApiClient,
                                BusinessProfileRepository profileRepository) {
        this.efrisApiClient = efrisApiClient;
        this.profileRepository = profileRepository;
    }

    @GetMapping
    public String search(@RequestParam(required = false) String startDate,
                         @RequestParam(required = false) String endDate,
                         @RequestParam(required = false) String invoiceNo,
                         @RequestParam(required = false) String buyerTin,
                         @RequestParam(required = false) String invoiceType,
                         @RequestParam(required = false) String invoiceKind,
                         @RequestParam(defaultValue = "1") String pageNo,
                         @RequestParam(defaultValue = "50") String pageSize,
                         Model model) {

        // Filters are echoed back before any check so the form keeps the user's input on each
        // return path, and "queried" stays false until a search is attempted.
        model.addAttribute("startDate", startDate);
        model.addAttribute("endDate", endDate);
        model.addAttribute("invoiceNo", invoiceNo);
        model.addAttribute("buyerTin", buyerTin);
        model.addAttribute("invoiceType", invoiceType);
        model.addAttribute("invoiceKind", invoiceKind);
        model.addAttribute("pageNo", pageNo);
        model.addAttribute("pageSize", pageSize);
        model.addAttribute("queried", false);

        // A missing or empty start date is treated as the first page load, so no profile lookup or
        // remote call happens.
        if (startDate == null || startDate.isEmpty()) {
            return "ura-invoices/list";
        }

        // Only the profile with id 1 is consulted; its absence, a disabled EFRIS flag or a null
        // base URL all end with querySuccess false and no remote call.
        BusinessProfile profile = profileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isEfrisEnabled() || profile.getEfrisApiBaseUrl() == null) {
            model.addAttribute("queried", true);
            model.addAttribute("querySuccess", false);
            model.addAttribute("queryMessage",
                    "EFRIS is not configured for this installation. Go to Settings → EFRIS to enable it.");
            return "ura-invoices/list";
        }

        // Guard: reject date ranges longer than one year
        if (endDate != null && !endDate.isEmpty()) {
            // Dates that fail ISO parsing are dropped by the catch, so the request continues to
            // the remote query with the raw strings.
            try {
                // DAYS.between counts whole days, so 2024-01-01 to 2025-01-01 gives 366 and
                // passes, while 2024-01-01 to 2025-01-02 gives 367 and is rejected; a reversed
                // range gives a negative count and passes.
                long days = ChronoUnit.DAYS.between(
                        LocalDate.parse(startDate),
                        LocalDate.parse(endDate));
                if (days > 366) {
                    model.addAttribute("queried", true);
                    model.addAttribute("querySuccess", false);
                    model.addAttribute("queryMessage",
                            "Date range cannot exceed one year. Please narrow your search.");
                    // An empty grouping and neutral paging values are supplied so the view can
                    // render its results section without missing attributes.
                    model.addAttribute("grouped", new LinkedHashMap<>());
                    model.addAttribute("totalSize", 0);
                    model.addAttribute("pageCount", 1);
                    model.addAttribute("currentPage", 1);
                    return "ura-invoices/list";
                }
            } catch (Exception ignored) {
            }
        }

        // Insertion order is kept; blank filters are omitted, while paging, queryType and the
        // seller TIN from the profile are always sent.
        Map<String, String> params = new LinkedHashMap<>();
        putIfPresent(params, "invoiceNo", invoiceNo);
        putIfPresent(params, "buyerTin", buyerTin);
        putIfPresent(params, "invoiceType", invoiceType);
        putIfPresent(params, "invoiceKind", invoiceKind);
        putIfPresent(params, "startDate", startDate);
        putIfPresent(params, "endDate", endDate);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        params.put("queryType", "1");
        params.put("sellerTinOrNin", profile.getTin());

        UraInvoiceQueryResult result = efrisApiClient.queryUraInvoices(profile.getEfrisApiBaseUrl(), params);

        model.addAttribute("queried", true);
        model.addAttribute("querySuccess", result.isSuccess());
        model.addAttribute("queryMessage", result.getMessage());
        model.addAttribute("totalSize", result.getTotalSize());
        model.addAttribute("pageCount", result.getPageCount());
        model.addAttribute("currentPage", result.getPageNo());

        // groupingBy rejects null keys, so a null deviceNo is mapped to "Unknown Device"; the
        // LinkedHashMap keeps groups in the order each device first appears in the records.
        Map<String, List<UraInvoiceRow>> grouped = result.getRecords().stream()
                .collect(Collectors.groupingBy(
                        r -> r.deviceNo != null ? r.deviceNo : "Unknown Device",
                        LinkedHashMap::new,
                        Collectors.toList()));

        model.addAttribute("grouped", grouped);
        return "ura-invoices/list";
    }

    /**
     * Whitespace-only values are not empty, so they are still added.
     */
    private void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null && !value.isEmpty()) map.put(key, value);
    }
}
