/*
 * Serves the point-of-sale screen and its JSON endpoints. The page handler lists active products,
 * with a stock balance for goods and their modifier groups. Checkout turns a cart request into a
 * Sale with one SaleItem per line and hands it to SaleService, which produces the totals, the
 * invoice number and the EFRIS status that are returned. Hold, list, resume and discard pass
 * parked carts to HeldSaleService, and the receipt page shows a saved sale beside the business
 * profile. Any IllegalArgumentException thrown by these handlers comes back as a 400 response with
 * an "error" message.
 */
package com.bravirio.web;

import com.bravirio.dto.pos.PosCheckoutItemRequest;
import com.bravirio.dto.pos.PosCheckoutRequest;
import com.bravirio.dto.pos.PosCheckoutResponse;
import com.bravirio.dto.pos.PosHeldDetailDto;
import com.bravirio.dto.pos.PosHeldSummaryDto;
import com.bravirio.dto.pos.PosHoldRequest;
import com.bravirio.dto.pos.PosProductDto;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.HeldSale;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.User;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.CustomerService;
import com.bravirio.service.HeldSaleService;
import com.bravirio.service.SaleService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PosController {

    private final ProductRepository productRepository;
    private final CustomerService customerService;
    private final SaleService saleService;
    private final HeldSaleService heldSaleService;
    private final BusinessProfileRepository businessProfileRepository;
    private final StockLedgerRepository stockLedgerRepository;

    public PosController(ProductRepository productRepository,
                         CustomerService customerService,
                         SaleService saleService,
                         HeldSaleService heldSaleService,
                         BusinessProfileRepository businessProfileRepository,
                         StockLedgerRepository stockLedgerRepository) {
        this.productRepository = productRepository;
        this.customerService = customerService;
        this.saleService = saleService;
        this.heldSaleService = heldSaleService;
        this.businessProfileRepository = businessProfileRepository;
        this.stockLedgerRepository = stockLedgerRepository;
    }

    @GetMapping("/pos")
    public String pos(Model model) {
        List<Product> activeProducts = productRepository.findByActiveTrue();

        List<PosProductDto> dtos = new ArrayList<>();
        for (Product p : activeProducts) {
            // Service products get a null stock and goods get their ledger balance, so the view
            // can tell "not tracked" apart from a real zero.
            BigDecimal stock = p.isService() ? null : stockLedgerRepository.currentBalance(p);
            PosProductDto dto = new PosProductDto(
                    p.getId(),
                    p.getName(),
                    p.getIcon(),
                    p.getSellingPrice(),
                    p.getCode(),
                    stock,
                    p.isService()
            );
            // Each modifier group is copied into the DTO through PosProductDto.fromGroup, so the
            // view gets plain data rather than entities.
            p.getModifierGroups().forEach(group -> dto.modifierGroups.add(PosProductDto.fromGroup(group)));
            dtos.add(dto);
        }

        model.addAttribute("products", dtos);
        model.addAttribute("customers", customerService.findActive());
        return "pos/index";
    }

    @PostMapping("/api/pos/checkout")
    @ResponseBody
    public PosCheckoutResponse checkout(@RequestBody PosCheckoutRequest request,
                                        Authentication authentication) {
        // A null or empty cart is rejected before any lookup, giving a 400 response with {"error":
        // "Cart is empty."}.
        if (request.items == null || request.items.isEmpty()) {
            throw new IllegalArgumentException("Cart is empty.");
        }

        Sale sale = new Sale();
        // The cashier is the logged-in user, read from the AppUserPrincipal in the security
        // context.
        sale.setCashier(((AppUserPrincipal) authentication.getPrincipal()).getUser());
        // valueOf needs the exact constant name. An unknown name throws IllegalArgumentException
        // and becomes a 400 response, and a missing value falls back to CASH.
        sale.setPaymentMethod(request.paymentMethod != null
                ? PaymentMethod.valueOf(request.paymentMethod)
                : PaymentMethod.CASH);
        // A missing amount paid counts as zero and is passed on to SaleService as it stands.
        sale.setAmountPaid(request.amountPaid != null ? request.amountPaid : BigDecimal.ZERO);
        if (request.customerId != null) {
            sale.setCustomer(customerService.findById(request.customerId));
        }

        for (PosCheckoutItemRequest itemReq : request.items) {
            // One null, zero or negative quantity rejects the whole checkout. This happens before
            // saleService.checkout is reached, so nothing is saved.
            if (itemReq.quantity == null || itemReq.quantity.signum() <= 0) {
                throw new IllegalArgumentException("Item quantity must be greater than zero.");
            }
            // An unknown product id ends the request with a 400 error naming that id.
            Product product = productRepository.findById(itemReq.productId)
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + itemReq.productId));

            SaleItem item = new SaleItem();
            item.setProduct(product);
            item.setQuantity(itemReq.quantity);
            // The client's price is used only when it is above zero. For example, a price of 0 or
            // none falls back to the product's stored selling price.
            item.setUnitPrice(itemReq.unitPrice != null && itemReq.unitPrice.signum() > 0
                    ? itemReq.unitPrice : product.getSellingPrice());
            item.setModifiersJson(itemReq.modifiersJson);
            sale.getItems().add(item);
        }

        // Invoice number, grand total, change due and EFRIS sync fields are all read from the sale
        // SaleService returns, not worked out here.
        Sale saved = saleService.checkout(sale);

        PosCheckoutResponse response = new PosCheckoutResponse();
        response.saleId = saved.getId();
        response.invoiceNumber = saved.getInvoiceNumber();
        response.grandTotal = saved.getGrandTotal();
        response.amountPaid = saved.getAmountPaid();
        response.changeDue = saved.getChangeDue();
        response.efrisSyncStatus = saved.getEfrisSyncStatus().name();
        response.efrisSyncMessage = saved.getEfrisSyncMessage();
        return response;
    }

    // -------- Hold / resume ------------------------------------------------

    @PostMapping("/api/pos/held")
    @ResponseBody
    public Map<String, Long> hold(@RequestBody PosHoldRequest request, Authentication authentication) {
        // Same empty-cart rule as checkout. The lines are handed to HeldSaleService without the
        // per-item checks that checkout applies.
        if (request.items == null || request.items.isEmpty()) {
            throw new IllegalArgumentException("Cart is empty.");
        }
        User cashier = ((AppUserPrincipal) authentication.getPrincipal()).getUser();
        HeldSale held = heldSaleService.hold(request.items, request.customerId, request.note, cashier);
        // The client gets back {"id": <held id>}, which it uses later to resume or discard that
        // cart.
        return Collections.singletonMap("id", held.getId());
    }

    @GetMapping("/api/pos/held")
    @ResponseBody
    public List<PosHeldSummaryDto> listHeld() {
        return heldSaleService.listSummaries();
    }

    @PostMapping("/api/pos/held/{id}/resume")
    @ResponseBody
    public PosHeldDetailDto resumeHeld(@PathVariable Long id) {
        return heldSaleService.resume(id);
    }

    @DeleteMapping("/api/pos/held/{id}")
    @ResponseBody
    public void discardHeld(@PathVariable Long id) {
        heldSaleService.discard(id);
    }

    @GetMapping("/pos/receipt/{id}")
    public String receipt(@PathVariable Long id, Model model) {
        Sale sale = saleService.findById(id);
        model.addAttribute("sale", sale);
        // The profile is read from the fixed id 1. When that row is absent, an empty
        // BusinessProfile is used so the receipt template always has an object to read.
        model.addAttribute("profile", businessProfileRepository.findById(1L)
                .orElseGet(BusinessProfile::new));
        return "pos/receipt";
    }

    /**
     * This handler covers only the handlers of this controller, turning their argument errors into
     * 400 responses with an {"error": message} body.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Map<String, String> handleBadRequest(IllegalArgumentException e) {
        return Collections.singletonMap("error", e.getMessage());
    }
}
