/*
 * Decides whether a purchase may be sent to EFRIS as a stock-in and, if so, builds the request
 * with toRequest and sends it through EfrisApiClient. Every path through sync ends by saving the
 * purchase with a sync status and message. A failed gate stores PENDING or NOT_APPLICABLE and
 * returns without a call. A call stores SYNCED with no message, or FAILED with the client's
 * message. sync reads each item's product and unit, so these must be reachable from the purchase.
 */
package com.bravirio.service.efris;

import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisGoodsStockInDto;
import com.bravirio.dto.efris.EfrisStockInItemDto;
import com.bravirio.dto.efris.EfrisStockInRequest;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.PurchaseRepository;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Pushes a {@link Purchase} to EFRIS as a stock-in and records the EFRIS outcome on the purchase
 * itself.
 *
 * <h3>Gating rules (all must hold before a real call is made)</h3>
 * Checked in this order, first failure wins:
 * <ol>
 *   <li>business setup complete</li>
 *   <li>EFRIS submission enabled</li>
 *   <li>measure unit code present for every line</li>
 * </ol>
 */
@Service
public class EfrisStockInSyncService {

    /** EFRIS operation type for a stock-in. */
    private static final String OPERATION_STOCK_IN = "101";

    /** {@code stockInDate} format: yyyy-MM-dd HH:mm:ss. */
    private static final DateTimeFormatter STOCK_IN_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final PurchaseRepository purchaseRepository;

    public EfrisStockInSyncService(EfrisApiClient efrisApiClient,
                                   BusinessProfileRepository businessProfileRepository,
                                   PurchaseRepository purchaseRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.purchaseRepository = purchaseRepository;
    }

    /**
     * The profile stored under id 1 holds the settings; a missing row is treated like an
     * unfinished setup.
     */
    public void sync(Purchase purchase) {
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);

        if (profile == null || !profile.isSetupComplete()) {
            purchase.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            purchase.setEfrisSyncMessage("Business setup is not complete - finish Settings before syncing with EFRIS.");
            purchaseRepository.save(purchase);
            return;
        }

        // Disabled EFRIS gives NOT_APPLICABLE, unlike the other two gates, which give PENDING.
        if (!profile.isEfrisEnabled()) {
            purchase.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            purchase.setEfrisSyncMessage("EFRIS submission is disabled in Settings.");
            purchaseRepository.save(purchase);
            return;
        }

        // The first line whose product has no unit, or a blank unit code, stops the whole
        // purchase; this check also keeps toRequest from reading a null unit.
        for (PurchaseItem item : purchase.getItems()) {
            if (item.getProduct().getUnit() == null || isBlank(item.getProduct().getUnit().getEfrisUnitCode())) {
                purchase.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                purchase.setEfrisSyncMessage("Product \"" + item.getProduct().getName()
                        + "\" has no EFRIS measure unit code - set it in Settings.");
                purchaseRepository.save(purchase);
                return;
            }
        }

        // Reached only when all three gates pass; the base URL comes from the profile.
        EfrisCallResult result = efrisApiClient.stockIn(profile.getEfrisApiBaseUrl(), toRequest(purchase));
        if (result.isSuccess()) {
            purchase.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
            // Clearing the message drops any earlier gate or failure text.
            purchase.setEfrisSyncMessage(null);
        } else {
            purchase.setEfrisSyncStatus(EfrisSyncStatus.FAILED);
            purchase.setEfrisSyncMessage(result.getMessage());
        }
        purchaseRepository.save(purchase);
    }

    private EfrisStockInRequest toRequest(Purchase purchase) {
        EfrisGoodsStockInDto header = new EfrisGoodsStockInDto();
        header.operationType = OPERATION_STOCK_IN;
        header.supplierName = purchase.getSupplier() != null ? purchase.getSupplier().getName() : null;
        header.remarks = purchase.getNotes();
        // Only the date is kept, so the time part is always 00:00:00.
        header.stockInDate = purchase.getPurchaseDate().atStartOfDay().format(STOCK_IN_DATE_FORMAT);
        header.rollBackIfError = "0";
        header.isCheckBatchNo = "0";

        List<EfrisStockInItemDto> items = new ArrayList<>();
        for (PurchaseItem item : purchase.getItems()) {
            EfrisStockInItemDto dto = new EfrisStockInItemDto();
            dto.goodsCode = item.getProduct().getCode();
            dto.measureUnit = item.getProduct().getUnit().getEfrisUnitCode();
            // toPlainString avoids exponent notation, so a quantity held as 1E+1 is sent as "10".
            dto.quantity = item.getQuantity().toPlainString();
            dto.unitPrice = item.getUnitCost().toPlainString();
            items.add(dto);
        }
        return new EfrisStockInRequest(header, items);
    }

    private boolean isBlank(String value) {
        // Whitespace-only codes count as missing.
        return value == null || value.trim().isEmpty();
    }
}
