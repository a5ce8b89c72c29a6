package com.bravirio.service.efris;

import com.bravirio.dto.BatchImportResult;
import com.bravirio.dto.efris.EfrisGoodsQueryRequest;
import com.bravirio.dto.efris.EfrisGoodsQueryResult;
import com.bravirio.dto.efris.EfrisGoodsRecordDto;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Category;
import com.bravirio.entity.CategoryType;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.StockLedgerRepository;
import com.bravirio.repository.UnitRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Pulls the product catalogue from EFRIS and imports it into this system.
 * Pages are requested until either a returned page is empty or
 * {@code pageNo >= pageCount}.
 *
 * <p>Each record is imported by its goods code ({@code goodsCode}); records whose
 * code already exists locally are skipped.
 */
@Service
public class EfrisGoodsPullService {

    private static final String PAGE_SIZE = "99";
    private static final int MAX_PAGES = 500;

    private static final String SERVICE_MARK_SERVICE = "101";  // serviceMark value for a service
    private static final String IMPORTED_SERVICE_CATEGORY_NAME = "Services";

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final ProductRepository productRepository;
    private final UnitRepository unitRepository;
    private final CategoryRepository categoryRepository;
    private final StockLedgerRepository stockLedgerRepository;

    /** Cached after the first lookup or creation of the service category. */
    private Category cachedServiceCategory;

    public EfrisGoodsPullService(EfrisApiClient efrisApiClient,
                                 BusinessProfileRepository businessProfileRepository,
                                 ProductRepository productRepository,
                                 UnitRepository unitRepository,
                                 CategoryRepository categoryRepository,
                                 StockLedgerRepository stockLedgerRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.productRepository = productRepository;
        this.unitRepository = unitRepository;
        this.categoryRepository = categoryRepository;
        this.stockLedgerRepository = stockLedgerRepository;
    }

    /**
     * Fetches every page from EFRIS (up to {@link #MAX_PAGES}) and imports each goods
     * record locally. If the store's setup is not yet complete, returns a result
     * carrying a single explanatory error instead; a failed page fetch records an
     * error and stops the pull.
     */
    public BatchImportResult pullAll() {
        BatchImportResult result = new BatchImportResult("efris-goods");
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isSetupComplete()) {
            result.addError(0, "Business setup is not complete - finish Settings before pulling from EFRIS.");
            return result;
        }

        int pageNo = 1;
        for (int i = 0; i < MAX_PAGES; i++) {
            EfrisGoodsQueryRequest request = new EfrisGoodsQueryRequest();
            request.pageNo = String.valueOf(pageNo);
            request.pageSize = PAGE_SIZE;
            EfrisGoodsQueryResult queryResult = efrisApiClient.queryGoods(profile.getEfrisApiBaseUrl(), request);
            if (!queryResult.isSuccess()) {
                // The failing page number is recorded as the error row; records imported from
                // earlier pages stay saved.
                result.addError(pageNo, queryResult.getMessage());
                break;
            }
            for (EfrisGoodsRecordDto record : queryResult.getRecords()) {
                importIfNew(record, result);
            }
            // The pull stops on an empty page or when pageNo reaches the reported pageCount;
            // MAX_PAGES × 99 caps a run at 49,500 records even if EFRIS keeps reporting more
            // pages.
            if (queryResult.getRecords().isEmpty() || pageNo >= queryResult.getPageCount()) {
                break;
            }
            pageNo++;
        }
        return result;
    }

    /**
     * For every EFRIS record marked as a service ({@code serviceMark == "101"}), moves
     * the matching local product ({@code goodsCode} -&gt; local {@code code}) into the
     * service category. Only touches existing local products - never imports
     * anything new - and reuses the one {@code Category} row (see
     * {@link #getOrCreateServiceCategory()}). A product already marked as a service
     * is left alone.
     */
    public BatchImportResult reconcileServiceCategories() {
        BatchImportResult result = new BatchImportResult("efris-goods-reconcile");
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isSetupComplete()) {
            result.addError(0, "Business setup is not complete - finish Settings before pulling from EFRIS.");
            return result;
        }

        int pageNo = 1;
        for (int i = 0; i < MAX_PAGES; i++) {
            EfrisGoodsQueryRequest request = new EfrisGoodsQueryRequest();
            request.pageNo = String.valueOf(pageNo);
            request.pageSize = PAGE_SIZE;
            EfrisGoodsQueryResult queryResult = efrisApiClient.queryGoods(profile.getEfrisApiBaseUrl(), request);
            if (!queryResult.isSuccess()) {
                result.addError(pageNo, queryResult.getMessage());
                break;
            }
            for (EfrisGoodsRecordDto record : queryResult.getRecords()) {
                reconcileOne(record, result);
            }
            if (queryResult.getRecords().isEmpty() || pageNo >= queryResult.getPageCount()) {
                // Same stop rule as pullAll, so the reconcile pass walks the same pages.
                break;
            }
            pageNo++;
        }
        return result;
    }

    private void reconcileOne(EfrisGoodsRecordDto record, BatchImportResult result) {
        if (!SERVICE_MARK_SERVICE.equals(record.serviceMark) || isBlank(record.goodsCode)) {
            return;
        }
        Product product = productRepository.findByCode(record.goodsCode).orElse(null);
        if (product == null || product.isService()) {
            // No local product to move, or it is already a service.
            return;
        }
        product.setCategory(getOrCreateServiceCategory());
        productRepository.save(product);
        result.incrementUpdated();
    }

    private void importIfNew(EfrisGoodsRecordDto record, BatchImportResult result) {
        // Records without a code or name are counted as skipped, not as errors.
        if (isBlank(record.goodsCode) || isBlank(record.goodsName)) {
            result.incrementSkipped();
            return;
        }
        // An existing local product with this code is left untouched.
        if (productRepository.findByCode(record.goodsCode).isPresent()) {
            result.incrementSkipped();
            return;
        }

        Product product = new Product();
        product.setCode(record.goodsCode);
        product.setName(record.goodsName);
        product.setSellingPrice(parseDecimalOrZero(record.unitPrice));
        product.setTaxRate(mapTaxRate(record.taxRate));
        product.setEfrisCommodityCategoryId(record.commodityCategoryCode);
        product.setEfrisCommodityName(record.commodityCategoryName);
        product.setExciseApplicable("101".equals(record.haveExciseTax));

        if (!isBlank(record.measureUnit)) {
            // An unknown EFRIS unit code leaves the product without a unit rather than failing the
            // import.
            unitRepository.findFirstByEfrisUnitCode(record.measureUnit).ifPresent(product::setUnit);
        }

        boolean isService = SERVICE_MARK_SERVICE.equals(record.serviceMark);
        if (isService) {
            // Services go into the shared service category.
            product.setCategory(getOrCreateServiceCategory());
        }

        // The goods code doubles as the local EFRIS goods id.
        product.setEfrisGoodsId(record.goodsCode);
        product.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
        product.setActive(true);

        Product saved = productRepository.save(product);

        if (!isService) {
            // Only goods get an opening StockLedger entry from the EFRIS stock figure.
            BigDecimal efrisStock = parseDecimalOrZero(record.stock);
            if (efrisStock.signum() > 0) {
                StockLedger opening = new StockLedger();
                opening.setProduct(saved);
                opening.setMovementType(StockMovementType.STOCK_IN);
                opening.setQuantity(efrisStock);
                // As a newly created product has no earlier movements, its opening balance equals
                // the quantity received.
                opening.setBalanceAfter(efrisStock);
                opening.setReferenceType("EFRIS_PULL");
                opening.setReferenceId(saved.getId());
                opening.setCreatedAt(LocalDateTime.now());
                stockLedgerRepository.save(opening);
            }
        }
        result.incrementCreated();
    }

    /**
     * Finds the "Services" category by name, creating a SERVICE-typed one if it
     * does not exist, and caches it.
     */
    private Category getOrCreateServiceCategory() {
        // The cache lives on this singleton service; a cached category deleted since is looked up
        // (or created) again.
        if (cachedServiceCategory != null && categoryRepository.existsById(cachedServiceCategory.getId())) {
            return cachedServiceCategory;
        }
        cachedServiceCategory = categoryRepository.findByNameIgnoreCase(IMPORTED_SERVICE_CATEGORY_NAME)
                .orElseGet(() -> {
                    Category newCategory = new Category(IMPORTED_SERVICE_CATEGORY_NAME, "💼");
                    newCategory.setType(CategoryType.SERVICE);
                    return categoryRepository.save(newCategory);
                });
        return cachedServiceCategory;
    }

    private BigDecimal parseDecimalOrZero(String value) {
        // Blank or non-numeric input becomes zero instead of failing the record, so an imported
        // product can end up priced at 0.
        if (isBlank(value)) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Maps EFRIS's tax-rate strings back onto the local {@link TaxRate} enum.
     *  An unknown value falls back to ZERO rather than failing the whole record. */
    private TaxRate mapTaxRate(String taxRateValue) {
        if ("0.18".equals(taxRateValue)) return TaxRate.STANDARD;
        if ("-".equals(taxRateValue)) return TaxRate.EXEMPT;
        return TaxRate.ZERO;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
