package com.bravirio.service.efris;

import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisProductDto;
import com.bravirio.dto.efris.EfrisRegisterProductRequest;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.ProductRepository;

import java.util.Collections;

import org.springframework.stereotype.Service;

/**
 * Registers a {@link Product} with EFRIS and stores the EFRIS outcome on the
 * product record itself.
 *
 * <h3>Gating rules (all must hold before a real call is made)</h3>
 * Checked in this order, first failure wins:
 * <ol>
 *   <li>business setup complete</li>
 *   <li>EFRIS submission enabled</li>
 *   <li>commodity category id present</li>
 *   <li>measure unit code present on the product's unit</li>
 *   <li>if excise applicable: excise category id and piece measure unit code present</li>
 * </ol>
 */
@Service
public class EfrisProductSyncService {

    /** Operation type for registering a brand-new product in EFRIS. */
    private static final String OPERATION_CREATE = "101";

    /** Operation type for modifying an already-registered product. */
    private static final String OPERATION_MODIFY = "102";

    /** EFRIS flag "No". */
    private static final String NO = "102";

    /** EFRIS flag "Yes". */
    private static final String YES = "101";

    /** EFRIS currency code for Uganda Shillings. */
    private static final String CURRENCY_UGX = "101";

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final ProductRepository productRepository;

    public EfrisProductSyncService(EfrisApiClient efrisApiClient,
                                   BusinessProfileRepository businessProfileRepository,
                                   ProductRepository productRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.productRepository = productRepository;
    }

    /**
     * Attempt to register or update this product in EFRIS. Sets
     * {@code efrisSyncStatus} and {@code efrisSyncMessage} on the product, then persists.
     */
    public void sync(Product product) {
        // As in sale sync, the profile is always read from id 1, and a missing row counts as
        // incomplete setup.
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);

        if (profile == null || !profile.isSetupComplete()) {
            product.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            product.setEfrisSyncMessage("Business setup is not complete - finish Settings before syncing with EFRIS.");
            productRepository.save(product);
            return;
        }

        if (!profile.isEfrisEnabled()) {
            product.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            product.setEfrisSyncMessage("EFRIS submission is disabled in Settings.");
            productRepository.save(product);
            return;
        }

        // Each gate saves the product with a message that tells the user which form to fix, and
        // returns before any request is built.
        if (isBlank(product.getEfrisCommodityCategoryId())) {
            product.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            product.setEfrisSyncMessage("Product has no EFRIS commodity category - pick one on the product form.");
            productRepository.save(product);
            return;
        }

        if (product.getUnit() == null || isBlank(product.getUnit().getEfrisUnitCode())) {
            product.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            product.setEfrisSyncMessage("Product unit has no EFRIS measure unit code - set it in Settings.");
            productRepository.save(product);
            return;
        }

        if (product.isExciseApplicable()) {
            if (isBlank(product.getExciseCategoryId())) {
                product.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                product.setEfrisSyncMessage("Excise product has no Excise Category Id - set it on the product form.");
                productRepository.save(product);
                return;
            }
            // Both excise checks run here so that toDto can read the piece measure unit without a
            // null check.
            if (product.getPieceMeasureUnit() == null || isBlank(product.getPieceMeasureUnit().getEfrisUnitCode())) {
                product.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                product.setEfrisSyncMessage("Excise product has no Piece Measure Unit - set it on the product form.");
                productRepository.save(product);
                return;
            }
        }

        EfrisProductDto dto = toDto(product, profile);
        // A blank EFRIS goods id means the product has never been registered, so the request
        // creates it; otherwise the request modifies it.
        String operationType = isBlank(product.getEfrisGoodsId()) ? OPERATION_CREATE : OPERATION_MODIFY;

        EfrisRegisterProductRequest request = new EfrisRegisterProductRequest(Collections.singletonList(dto), operationType);
        EfrisCallResult result = efrisApiClient.registerProduct(profile.getEfrisApiBaseUrl(), request);

        if (result.isSuccess()) {
            product.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
            product.setEfrisSyncMessage(null);
            // The product code serves as the EFRIS goods id after first registration.
            if (isBlank(product.getEfrisGoodsId())) {
                product.setEfrisGoodsId(product.getCode());
            }
        } else {
            product.setEfrisSyncStatus(EfrisSyncStatus.FAILED);
            product.setEfrisSyncMessage(result.getMessage());
        }
        productRepository.save(product);
    }

    private EfrisProductDto toDto(Product product, BusinessProfile profile) {
        EfrisProductDto dto = new EfrisProductDto();
        dto.goodsName = product.getName();
        dto.goodsCode = product.getCode();
        // Safe to dereference here only because sync has already rejected products with no unit or
        // a blank unit code.
        dto.measureUnit = product.getUnit().getEfrisUnitCode();
        dto.unitPrice = product.getSellingPrice().toPlainString();
        // Only UGX is translated to its EFRIS code "101"; any other currency text is passed
        // through unchanged.
        dto.currency = "UGX".equalsIgnoreCase(profile.getCurrency()) ? CURRENCY_UGX : profile.getCurrency();
        dto.commodityCategoryId = product.getEfrisCommodityCategoryId();

        if (product.isExciseApplicable()) {
            dto.haveExciseTax = YES;
            dto.exciseDutyCode = product.getExciseCategoryId();
            dto.havePieceUnit = YES;
            dto.pieceMeasureUnit = product.getPieceMeasureUnit().getEfrisUnitCode();
            /*
             * One piece per package: both scaled values are 1 and the piece
             * price equals the product's selling price.
             */
            dto.pieceUnitPrice = product.getSellingPrice().toPlainString();
            dto.packageScaledValue = "1";
            dto.pieceScaledValue = "1";
        } else {
            dto.haveExciseTax = NO;
            dto.havePieceUnit = NO;
        }

        dto.description = product.getName();
        // A null reorder level is sent as "0"; any fractional part is dropped by intValue, so 7.9
        // becomes "7".
        dto.stockPrewarning = String.valueOf(product.getReorderLevel() == null ? 0 : product.getReorderLevel().intValue());

        return dto;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
