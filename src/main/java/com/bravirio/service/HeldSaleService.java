/*
 * Parks a point-of-sale cart as a held order so it can be picked up later, lists held orders
 * newest first with a computed total for each, and hands one back for checkout. hold validates
 * every cart line, prices it and saves the order with its items. resume copies a stored order into
 * a detail DTO and then deletes it, so an order can be resumed only once. discard deletes an order
 * without returning its contents.
 */
package com.bravirio.service;

import com.bravirio.dto.pos.PosCheckoutItemRequest;
import com.bravirio.dto.pos.PosHeldDetailDto;
import com.bravirio.dto.pos.PosHeldSummaryDto;
import com.bravirio.entity.Customer;
import com.bravirio.entity.HeldSale;
import com.bravirio.entity.HeldSaleItem;
import com.bravirio.entity.Product;
import com.bravirio.entity.User;
import com.bravirio.repository.HeldSaleRepository;
import com.bravirio.repository.ProductRepository;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HeldSaleService {

    /**
     * Pattern of two-digit day, short month name, four-digit year and 24-hour time, used only for
     * the summary list.
     */
    private static final DateTimeFormatter HELD_AT_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm");

    private final HeldSaleRepository heldSaleRepository;
    private final ProductRepository productRepository;
    private final CustomerService customerService;

    public HeldSaleService(HeldSaleRepository heldSaleRepository,
                           ProductRepository productRepository,
                           CustomerService customerService) {
        this.heldSaleRepository = heldSaleRepository;
        this.productRepository = productRepository;
        this.customerService = customerService;
    }

    @Transactional
    public HeldSale hold(List<PosCheckoutItemRequest> itemRequests, Long customerId, String note, User cashier) {
        HeldSale held = new HeldSale();
        held.setCashier(cashier);
        held.setNote(note);
        if (customerId != null) {
            Customer customer = customerService.findById(customerId);
            held.setCustomer(customer);
        }

        // Every line is checked before the save at the end of the method, so one bad quantity or
        // unknown product id throws and the order is not saved.
        for (PosCheckoutItemRequest itemRequest : itemRequests) {
            // Zero is rejected along with negatives because signum returns 0 for it; a null
            // quantity is rejected before signum is called.
            if (itemRequest.quantity == null || itemRequest.quantity.signum() <= 0) {
                throw new IllegalArgumentException("Item quantity must be greater than zero.");
            }
            Product product = productRepository.findById(itemRequest.productId)
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + itemRequest.productId));

            HeldSaleItem item = new HeldSaleItem();
            item.setHeldSale(held);
            item.setProduct(product);
            item.setQuantity(itemRequest.quantity);
            // A supplied price is used only when it is positive; null, zero or negative falls back
            // to the catalogue price, e.g. a request price of 0 on a product selling at 12.50
            // stores 12.50.
            item.setUnitPrice(itemRequest.unitPrice != null && itemRequest.unitPrice.signum() > 0
                    ? itemRequest.unitPrice
                    : product.getSellingPrice());
            held.getItems().add(item);
        }

        return heldSaleRepository.save(held);
    }

    public List<PosHeldSummaryDto> listSummaries() {
        List<PosHeldSummaryDto> result = new ArrayList<>();
        for (HeldSale hold : heldSaleRepository.findAllByOrderByHeldAtDesc()) {
            // Total is the sum of unit price times quantity, e.g. 2 × 3.00 plus 1 × 4.50 gives
            // 10.50; an order with no items totals zero.
            BigDecimal total = BigDecimal.ZERO;
            for (HeldSaleItem item : hold.getItems()) {
                total = total.add(item.getUnitPrice().multiply(item.getQuantity()));
            }
            Customer customer = hold.getCustomer();
            result.add(new PosHeldSummaryDto(
                    hold.getId(),
                    hold.getHeldAt().format(HELD_AT_FORMAT),
                    customer != null ? customer.getName() : CustomerService.WALK_IN_NAME,
                    hold.getNote(),
                    hold.getCashier() != null ? hold.getCashier().getFullName() : null,
                    hold.getItems().size(),
                    total));
        }
        return result;
    }

    @Transactional
    public PosHeldDetailDto resume(Long id) {
        HeldSale hold = heldSaleRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Held order not found: " + id));
        PosHeldDetailDto dto = new PosHeldDetailDto();
        dto.id = hold.getId();
        // A held order without a customer yields a null customer id, which the caller can treat as
        // a walk-in sale.
        dto.customerId = hold.getCustomer() != null ? hold.getCustomer().getId() : null;
        dto.note = hold.getNote();
        dto.items = new ArrayList<>();
        for (HeldSaleItem item : hold.getItems()) {
            // toPlainString keeps values such as 10 out of exponent notation like 1E+1 when they
            // are sent as text.
            dto.items.add(new PosHeldDetailDto.Item(
                    item.getProduct().getId(),
                    item.getQuantity().toPlainString(),
                    item.getUnitPrice().toPlainString()));
        }
        // The DTO already holds copies of the item values, so deleting afterwards loses nothing; a
        // second resume of the same id throws not-found.
        heldSaleRepository.delete(hold);
        return dto;
    }

    @Transactional
    public void discard(Long id) {
        // Checking existence first turns an unknown id into the same not-found exception that
        // resume throws.
        if (!heldSaleRepository.existsById(id)) {
            throw new IllegalArgumentException("Held order not found: " + id);
        }
        heldSaleRepository.deleteById(id);
    }
}
