/*
 * Serves the root page. A user with the kitchen authority is sent to the kitchen screen, and an
 * admin is sent to business setup while the profile row with id 1 is missing or not marked
 * complete. Anyone else gets a model with the shop name, today's sales total, the active product
 * count, the low-stock count, the pending return count and the announcement state, rendered as the
 * dashboard view. Every figure is read fresh from the repositories and services on each request,
 * and nothing is kept between requests.
 */
package com.bravirio.web;

import com.bravirio.entity.CreditNoteStatus;
import com.bravirio.entity.RoleName;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CreditNoteRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.service.AnnouncementService;
import com.bravirio.service.StockService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class HomeController {

    private final BusinessProfileRepository businessProfileRepository;
    private final SaleRepository saleRepository;
    private final ProductRepository productRepository;
    private final StockService stockService;
    private final CreditNoteRepository creditNoteRepository;
    private final AnnouncementService announcementService;

    public HomeController(BusinessProfileRepository businessProfileRepository,
                          SaleRepository saleRepository,
                          ProductRepository productRepository,
                          StockService stockService,
                          CreditNoteRepository creditNoteRepository,
                          AnnouncementService announcementService) {
        this.businessProfileRepository = businessProfileRepository;
        this.saleRepository = saleRepository;
        this.productRepository = productRepository;
        this.stockService = stockService;
        this.creditNoteRepository = creditNoteRepository;
        this.announcementService = announcementService;
    }

    @GetMapping("/")
    public String dashboard(Model model, Authentication authentication) {
        // The check compares exact authority strings and runs first, so a kitchen user never
        // reaches the setup redirect or the metric queries.
        if (authentication.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_KITCHEN"))) {
            return "redirect:/kitchen";
        }
        // The business profile is a single row at id 1. A missing row counts as setup not
        // complete.
        boolean setupComplete = businessProfileRepository.findById(1L)
                .map(p -> p.isSetupComplete())
                .orElse(false);

        // The expected authority is "ROLE_" followed by the enum name. A non-admin with incomplete
        // setup still sees the dashboard, with setupComplete false in the model.
        boolean isAdmin = authentication.getAuthorities().stream()
                .map(a -> a.getAuthority())
                .anyMatch(a -> a.equals("ROLE_" + RoleName.ADMIN.name()));

        if (!setupComplete && isAdmin) {
            return "redirect:/settings/business?setup";
        }

        // Prefers the business name and falls back to the legal name. The value is null when no
        // profile row exists.
        String shopName = businessProfileRepository.findById(1L)
                .map(p -> p.getBusinessName() != null ? p.getBusinessName() : p.getLegalName())
                .orElse(null);
        model.addAttribute("shopName", shopName);

        // Today's metrics
        LocalDateTime todayStart = LocalDate.now().atStartOfDay();
        // The day window is half-open, using the JVM default zone. For example, a request at 15:00
        // sums sales from 00:00 that day up to, but not including, 00:00 the next day.
        LocalDateTime tomorrowStart = todayStart.plusDays(1);

        BigDecimal todaySales = saleRepository.sumGrandTotalBetween(todayStart, tomorrowStart);
        long productCount = productRepository.findByActiveTrue().size();
        // Reloads the active products and counts those with a positive reorder level whose current
        // stock is at or below it. With a reorder level of 5, a stock of 5 counts and a stock of 6
        // does not. A null or zero level is never counted.
        long lowStockCount = productRepository.findByActiveTrue().stream()
                .filter(p -> p.getReorderLevel() != null && p.getReorderLevel() > 0)
                .filter(p -> stockService.currentStock(p).compareTo(BigDecimal.valueOf(p.getReorderLevel())) <= 0)
                .count();
        // The count is the size of the fully loaded list of credit notes awaiting approval.
        long pendingReturns = creditNoteRepository.findByStatusOrderByCreditNoteDateDesc(CreditNoteStatus.PENDING_APPROVAL).size();

        model.addAttribute("setupComplete", setupComplete);
        model.addAttribute("isAdmin", isAdmin);
        model.addAttribute("todaySales", todaySales);
        model.addAttribute("productCount", productCount);
        model.addAttribute("lowStockCount", lowStockCount);
        model.addAttribute("pendingReturns", pendingReturns);
        model.addAttribute("announcementActive", announcementService.isActive());
        model.addAttribute("announcementMessage", announcementService.getMessage());
        return "dashboard/index";
    }
}
