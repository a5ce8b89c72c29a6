package com.bravirio.service.efris;

import com.bravirio.dto.efris.EfrisBasicInformationDto;
import com.bravirio.dto.efris.EfrisBuyerDetailsDto;
import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisInvoiceItemDto;
import com.bravirio.dto.efris.EfrisInvoiceRequest;
import com.bravirio.dto.efris.EfrisSellerDetailsDto;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Customer;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.SaleRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Converts a saved {@link Sale} into an EFRIS invoice submission request
 * and sends it via {@link EfrisApiClient}.
 *
 * <p>Line and seller details are populated from the {@link Product},
 * {@link BusinessProfile}, {@link Sale} and {@link SaleItem} data. A sale is
 * left pending when any of its products has no EFRIS commodity category.</p>
 */
@Service
public class EfrisInvoiceSyncService {

    /** EFRIS invoice type. */
    private static final String INVOICE_TYPE = "1";

    /** EFRIS data-source code. */
    private static final String DATA_SOURCE = "106";

    /** EFRIS invoice industry code for general sales. */
    private static final String INDUSTRY_CODE_GENERAL = "101";

    /** Invoice kind that marks a receipt; receipt lines carry no tax rate. */
    private static final String RECEIPT_INVOICE_KIND = "2";

    /** Tax rate sent on receipt lines. */
    private static final String RECEIPT_TAX_RATE = "";

    /** EFRIS {@code buyerType}: business customer (B2B). */
    private static final String BUYER_TYPE_BUSINESS = "0";

    /** EFRIS {@code buyerType}: individual consumer (B2C). */
    private static final String BUYER_TYPE_INDIVIDUAL = "1";

    /** EFRIS "2 = No" flags. */
    private static final String NOT_DEEMED = "2";
    private static final String DISCOUNT_FLAG_NONE = "2";

    private static final DateTimeFormatter INVOICE_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final SaleRepository saleRepository;

    public EfrisInvoiceSyncService(EfrisApiClient efrisApiClient,
                                   BusinessProfileRepository businessProfileRepository,
                                   SaleRepository saleRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.saleRepository = saleRepository;
    }

    /**
     * Attempt to sync this sale. Sets {@code efrisSyncStatus}, {@code efrisSyncMessage}
     * and (on success) the EFRIS-assigned fields on the sale, then persists.
     */
    public void sync(Sale sale) {
        // The profile is always read from id 1; a missing row is treated the same as incomplete
        // setup, so the sale stays PENDING rather than failing.
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isSetupComplete()) {
            sale.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            sale.setEfrisSyncMessage("Business setup is not complete - finish Settings before syncing with EFRIS.");
            saleRepository.save(sale);
            return;
        }

        // Disabled submission is final for this sale, so it is marked NOT_APPLICABLE instead of
        // PENDING.
        if (!profile.isEfrisEnabled()) {
            sale.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            sale.setEfrisSyncMessage("EFRIS submission is disabled in Settings.");
            saleRepository.save(sale);
            return;
        }

        // Every line is checked before anything is built or sent, so one product without a
        // category holds back the whole sale and no partial invoice goes out; the message names
        // the first such product.
        for (SaleItem item : sale.getItems()) {
            if (isBlank(item.getProduct().getEfrisCommodityCategoryId())) {
                sale.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                sale.setEfrisSyncMessage("Product \""
                        + item.getProduct().getName()
                        + "\" has no EFRIS commodity category - pick one on the product form.");
                saleRepository.save(sale);
                return;
            }
        }

        // Only reached when every gate has passed, so every line here has a commodity category.
        EfrisInvoiceRequest request = toRequest(sale, profile);
        EfrisCallResult result = efrisApiClient.sendInvoice(profile.getEfrisApiBaseUrl(), request);

        // On success the previous error message is cleared and the EFRIS-assigned number, id,
        // antifake code and QR code are stored; on failure those fields keep whatever they held
        // before.
        if (result.isSuccess()) {
            sale.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
            sale.setEfrisSyncMessage(null);
            sale.setEfrisInvoiceNo(result.getInvoiceNo());
            sale.setEfrisInvoiceId(result.getInvoiceId());
            sale.setEfrisAntifakeCode(result.getAntifakeCode());
            sale.setEfrisQrCode(result.getQrCode());
        } else {
            sale.setEfrisSyncStatus(EfrisSyncStatus.FAILED);
            sale.setEfrisSyncMessage(result.getMessage());
        }
        // The sale is saved on both outcomes, so a failed call is recorded as FAILED with the
        // message returned by the client.
        saleRepository.save(sale);
    }

    private EfrisInvoiceRequest toRequest(Sale sale, BusinessProfile profile) {
        EfrisBasicInformationDto basicInformation = new EfrisBasicInformationDto();
        basicInformation.invoiceKind = profile.getInvoiceKind();
        basicInformation.invoiceType = INVOICE_TYPE;
        basicInformation.invoiceNumber = sale.getInvoiceNumber();
        // Sale date and time are sent as text such as "2024-03-05 14:07:09"; a null sale date
        // would throw here.
        basicInformation.invoiceDate = sale.getSaleDate().format(INVOICE_DATE_FORMAT);
        basicInformation.currency = profile.getCurrency();
        basicInformation.dataSource = DATA_SOURCE;
        basicInformation.invoiceIndustryCode = INDUSTRY_CODE_GENERAL;
        basicInformation.operator = sale.getCashier().getFullName();

        EfrisSellerDetailsDto sellerDetails = new EfrisSellerDetailsDto();
        sellerDetails.tin = profile.getTin();
        sellerDetails.ninBrn = profile.getNinBrn();
        sellerDetails.legalName = profile.getLegalName();
        sellerDetails.businessName = profile.getBusinessName();
        sellerDetails.address = profile.getAddress();
        sellerDetails.mobilePhone = profile.getMobilePhone();
        sellerDetails.linePhone = profile.getLinePhone();
        sellerDetails.emailAddress = profile.getEmailAddress();
        sellerDetails.referenceNo = sale.getInvoiceNumber();

        EfrisBuyerDetailsDto buyerDetails = toBuyerDetails(sale.getCustomer());

        // The receipt check reads the kind already copied from the profile, so receipts and
        // invoices use the same line-building loop.
        boolean isReceipt = RECEIPT_INVOICE_KIND.equals(basicInformation.invoiceKind);
        List<EfrisInvoiceItemDto> goodsDetails = new ArrayList<>();
        for (SaleItem item : sale.getItems()) {
            EfrisInvoiceItemDto dto = new EfrisInvoiceItemDto();
            dto.itemName = item.getProduct().getName();
            dto.itemCode = item.getProduct().getCode();
            // A product without a unit sends a null unit code; unlike product sync, nothing here
            // stops on it.
            dto.unit = item.getProduct().getUnit() != null
                    ? item.getProduct().getUnit().getEfrisUnitCode()
                    : null;
            // toPlainString keeps values out of scientific notation, so 1E+3 is sent as "1000".
            dto.quantity = item.getQuantity().toPlainString();
            dto.unitPrice = item.getUnitPrice().toPlainString();
            // Receipt lines send an empty tax rate in place of the mapped rate, whatever rate the
            // sale item holds.
            dto.taxRate = isReceipt ? RECEIPT_TAX_RATE : mapTaxRate(item.getTaxRate());
            dto.deemedFlag = NOT_DEEMED;
            dto.discountFlag = DISCOUNT_FLAG_NONE;
            // Per-line commodity category taken from the product form.
            dto.goodsCategoryId = item.getProduct().getEfrisCommodityCategoryId();
            // Runs after the base fields are set; it may add excise fields to the line and also
            // writes excise details back onto the sale item.
            applyExcise(dto, item);
            goodsDetails.add(dto);
        }

        return new EfrisInvoiceRequest(goodsDetails, sellerDetails, basicInformation, buyerDetails);
    }

    /** TIN present -> business buyer with legal name and TIN; otherwise individual with just a name. */
    private EfrisBuyerDetailsDto toBuyerDetails(Customer customer) {
        EfrisBuyerDetailsDto buyerDetails = new EfrisBuyerDetailsDto();
        // A customer with a blank or missing TIN is sent as an individual; with no customer at
        // all, the buyer legal name is null.
        if (customer == null || isBlank(customer.getTin())) {
            buyerDetails.buyerType = BUYER_TYPE_INDIVIDUAL;
            buyerDetails.buyerLegalName = customer != null ? customer.getName() : null;
        } else {
            buyerDetails.buyerType = BUYER_TYPE_BUSINESS;
            buyerDetails.buyerLegalName = customer.getName();
            buyerDetails.buyerTin = customer.getTin();
        }
        return buyerDetails;
    }

    /** Maps our POS tax-rate enum to the string EFRIS expects. */
    private String mapTaxRate(TaxRate taxRate) {
        // A null tax rate throws NullPointerException in this switch; values not listed fall
        // through to "0".
        switch (taxRate) {
            case STANDARD:
                return "0.18";
            case ZERO:
                return "0";
            case EXEMPT:
                return "-"; // EFRIS: '-' = exempt
            default:
                return "0";
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Fills the excise fields on a line for excise goods. Rule 1 uses the
     * percentage rate ({@link Product#getExciseRatePercent()}), rule 2 the
     * per-stick price ({@link Product#getExciseRatePrice()}); the rule giving
     * the larger tax is chosen. The chosen excise details are also copied onto
     * the sale item.
     */
    private void applyExcise(EfrisInvoiceItemDto dto, SaleItem item) {
        Product product = item.getProduct();
        // Lines that are not excise goods, or have no rate of either kind, leave all excise fields
        // on the line and the sale item untouched.
        if (!product.isExciseApplicable()) {
            return;
        }

        BigDecimal ratePercent = product.getExciseRatePercent();
        BigDecimal ratePrice = product.getExciseRatePrice();
        if (ratePercent == null && ratePrice == null) {
            return; // No excise rate configured on the product.
        }

        BigDecimal quantity = item.getQuantity();
        /*
         * Percentage rule: strip 18% VAT and the excise itself from the line
         * total to get the base, then apply the rate:
         * lineTotal / 1.18 / (1 + rate) * rate.
         * Per-stick rule: quantity * stick * price.
         * The larger of the two is used.
         */
        BigDecimal taxFromPercent = null;
        if (ratePercent != null) {
            // Example: line total 1180 and rate 0.1 give 1180 / 1.18 = 1000, then 1000 / 1.1 =
            // 909.090909, times 0.1 = 90.909091. The rate is used as a fraction, so 10% must be
            // stored as 0.1.
            taxFromPercent = item.getLineTotal()
                    .divide(BigDecimal.valueOf(1.18), 6, RoundingMode.HALF_UP)
                    .divide(BigDecimal.ONE.add(ratePercent), 6, RoundingMode.HALF_UP)
                    .multiply(ratePercent);
        }
        BigDecimal taxFromPrice = null;
        if (ratePrice != null) {
            // A missing stick count counts as one stick per unit; for example, 5 units at 2 sticks
            // and a price of 100 give a tax of 1000.
            BigDecimal stick = product.getExciseStick() != null ? product.getExciseStick() : BigDecimal.ONE;
            taxFromPrice = quantity.multiply(stick).multiply(ratePrice);
        }

        // When both rules give a value, the percentage rule wins on a tie; when only one rate is
        // set, that rule is always chosen.
        boolean usePercent = taxFromPercent != null
                && (taxFromPrice == null || taxFromPercent.compareTo(taxFromPrice) >= 0);

        // These fields are set for either rule and are copied onto the sale item just below.
        dto.exciseFlag = "1";
        dto.categoryId = product.getExciseCategoryId();
        dto.categoryName = product.getExciseCategoryName();
        dto.pieceMeasureUnit = product.getPieceMeasureUnit() != null
                ? product.getPieceMeasureUnit().getEfrisUnitCode()
                : null;

        item.setExciseFlag(dto.exciseFlag);
        item.setExciseCategoryId(dto.categoryId);
        item.setExciseCategoryName(dto.categoryName);

        if (usePercent) {
            dto.exciseRule = "1";
            dto.exciseRate = ratePercent.stripTrailingZeros().toPlainString();
        } else {
            // The stick default is repeated here so the value stored on the item matches the one
            // used in the price calculation.
            BigDecimal stick = product.getExciseStick() != null ? product.getExciseStick() : BigDecimal.ONE;
            dto.exciseRule = "2";
            dto.exciseRate = ratePrice.stripTrailingZeros().toPlainString();
            dto.stick = stick.stripTrailingZeros().toPlainString();
            // The per-stick rule always reports excise in UGX, whatever the profile currency, and
            // the excise unit is the piece measure unit, which may be null.
            dto.exciseCurrency = "UGX";
            dto.exciseUnit = dto.pieceMeasureUnit;
            item.setExciseStick(stick);
            item.setExciseCurrency(dto.exciseCurrency);
            item.setExciseUnit(dto.exciseUnit);
        }
        // Rule and rate are saved on the item for both branches; stick, currency and unit are
        // saved only for rule 2.
        item.setExciseRule(dto.exciseRule);
        item.setExciseRate(dto.exciseRate);
    }
}
