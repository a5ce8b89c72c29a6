/*
 * Checks whether a stock adjustment may go to EFRIS, builds a stock-in request from its lines and
 * stores the outcome on the adjustment. Each failing check in sync sets a status and message,
 * saves and returns before any API call. As a result, toRequest only runs once every line's
 * product has a unit with a non-blank EFRIS code. The business profile is always looked up under
 * id 1 and supplies the API base URL. Every path through sync saves the adjustment exactly once.
 */
package com.bravirio.service.efris;

import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisGoodsStockInDto;
import com.bravirio.dto.efris.EfrisStockInItemDto;
import com.bravirio.dto.efris.EfrisStockInRequest;
import com.bravirio.entity.AdjustmentDirection;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.StockAdjustment;
import com.bravirio.entity.StockAdjustmentItem;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.StockAdjustmentRepository;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Pushes a {@link StockAdjustment} to EFRIS as a stock decrease and records
 * the EFRIS outcome on the adjustment itself.
 *
 * <h3>Scope: decreases only</h3>
 * {@link AdjustmentDirection#INCREASE} is always marked
 * {@link EfrisSyncStatus#NOT_APPLICABLE} and recorded locally only; decreases
 * are what actually sync.
 *
 * <h3>Gating rules (all must hold before a real call is made)</h3>
 * Checked in this order, first failure wins:
 * <ol>
 *   <li>adjustment is a decrease</li>
 *   <li>business setup complete</li>
 *   <li>EFRIS submission enabled</li>
 *   <li>measure unit code present for every affected line</li>
 * </ol>
 */
@Service
public class EfrisStockAdjustmentSyncService {

    /** EFRIS operation type for a stock adjustment. */
    private static final String OPERATION_ADJUSTMENT = "102";

    /** EFRIS {@code adjustType} sent for decreases. */
    private static final String ADJUST_TYPE_DECREASE = "101";

    /** {@code stockInDate} format: yyyy-MM-dd HH:mm:ss. */
    private static final DateTimeFormatter STOCK_IN_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final StockAdjustmentRepository stockAdjustmentRepository;

    public EfrisStockAdjustmentSyncService(EfrisApiClient efrisApiClient,
                                           BusinessProfileRepository businessProfileRepository,
                                           StockAdjustmentRepository stockAdjustmentRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.stockAdjustmentRepository = stockAdjustmentRepository;
    }

    /**
     * Direction is tested before the profile is loaded, so an increase is marked NOT_APPLICABLE
     * even when no profile row exists or setup is incomplete.
     */
    public void sync(StockAdjustment adjustment) {
        if (adjustment.getDirection() == AdjustmentDirection.INCREASE) {
            adjustment.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            adjustment.setEfrisSyncMessage(
                    "EFRIS stock adjustments only support decreases (losses) - this increase was recorded locally only.");
            stockAdjustmentRepository.save(adjustment);
            return;
        }

        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);

        // A missing profile row is handled the same as incomplete setup and leaves the adjustment
        // PENDING rather than FAILED.
        if (profile == null || !profile.isSetupComplete()) {
            adjustment.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            adjustment.setEfrisSyncMessage("Business setup is not complete - finish Settings before syncing with EFRIS.");
            stockAdjustmentRepository.save(adjustment);
            return;
        }

        if (!profile.isEfrisEnabled()) {
            adjustment.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            adjustment.setEfrisSyncMessage("EFRIS submission is disabled in Settings.");
            stockAdjustmentRepository.save(adjustment);
            return;
        }

        // The loop stops at the first line without a unit code, so the message names only that
        // product. With no items the loop passes and a request with an empty item list is still
        // sent.
        for (StockAdjustmentItem item : adjustment.getItems()) {
            if (item.getProduct().getUnit() == null || isBlank(item.getProduct().getUnit().getEfrisUnitCode())) {
                adjustment.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                adjustment.setEfrisSyncMessage("Product \"" + item.getProduct().getName()
                        + "\" has no EFRIS measure unit code - set it in Settings.");
                stockAdjustmentRepository.save(adjustment);
                return;
            }
        }

        EfrisStockInRequest request = toRequest(adjustment);
        EfrisCallResult result = efrisApiClient.stockIn(profile.getEfrisApiBaseUrl(), request);

        // Clearing the message on success removes any PENDING or FAILED text left from an earlier
        // attempt on the same adjustment.
        if (result.isSuccess()) {
            adjustment.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
            adjustment.setEfrisSyncMessage(null);
        } else {
            // The message from the API result is stored as given, and the adjustment stays FAILED
            // until sync is called again.
            adjustment.setEfrisSyncStatus(EfrisSyncStatus.FAILED);
            adjustment.setEfrisSyncMessage(result.getMessage());
        }
        stockAdjustmentRepository.save(adjustment);
    }

    private EfrisStockInRequest toRequest(StockAdjustment adjustment) {
        EfrisGoodsStockInDto header = new EfrisGoodsStockInDto();
        header.operationType = OPERATION_ADJUSTMENT;
        header.adjustType = ADJUST_TYPE_DECREASE;
        header.remarks = adjustment.getReason();
        // The adjustment date carries no time, so atStartOfDay makes every stockInDate end in
        // 00:00:00.
        header.stockInDate = adjustment.getAdjustmentDate().atStartOfDay().format(STOCK_IN_DATE_FORMAT);
        header.rollBackIfError = "0";
        header.isCheckBatchNo = "0";

        List<EfrisStockInItemDto> items = new ArrayList<>();
        for (StockAdjustmentItem item : adjustment.getItems()) {
            EfrisStockInItemDto dto = new EfrisStockInItemDto();
            dto.goodsCode = item.getProduct().getCode();
            // getUnit is not null-checked here and relies on the check in sync. Calling toRequest
            // before that check could throw NullPointerException for a line without a unit.
            dto.measureUnit = item.getProduct().getUnit().getEfrisUnitCode();
            // Each line is valued at the product's current cost price, not at a price stored on
            // the adjustment.
            dto.unitPrice = item.getProduct().getCostPrice().toPlainString();
            // The same quantity text fills quantity, originalQuantity and lossQuantity. For
            // example, a quantity of 5.50 is sent as "5.50" in all three, and toPlainString keeps
            // values such as 1E+3 as "1000".
            String loss = item.getQuantity().toPlainString();
            dto.quantity = loss;
            dto.originalQuantity = loss;
            dto.lossQuantity = loss;
            items.add(dto);
        }

        return new EfrisStockInRequest(header, items);
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
