/*
 * Turns a stored credit note into an EFRIS credit-note request and records the outcome on the
 * note. sync checks its preconditions in a fixed order: profile setup, EFRIS enabled, the original
 * sale's EFRIS number and id, then each product's commodity category. At the first check that
 * fails it saves a PENDING or NOT_APPLICABLE status and returns. Only after all checks pass does
 * toRequest build the payload, which the API client then sends. toRequest assembles the header
 * sections, the buyer (via toBuyerDetails) and one negative-quantity line per credit-note item,
 * matched by product id to the original sale's lines for order number and excise data
 * (applyExcise).
 */
package com.bravirio.service.efris;

import com.bravirio.dto.efris.EfrisBasicInformationDto;
import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisCreditNoteBuyerDetailsDto;
import com.bravirio.dto.efris.EfrisCreditNoteInfoDto;
import com.bravirio.dto.efris.EfrisCreditNoteItemDto;
import com.bravirio.dto.efris.EfrisCreditNoteRequest;
import com.bravirio.dto.efris.EfrisCreditNoteSummaryDto;
import com.bravirio.dto.efris.EfrisSellerDetailsDto;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.CreditNote;
import com.bravirio.entity.CreditNoteItem;
import com.bravirio.entity.Customer;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.CreditNoteRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Submits a {@link CreditNote} to EFRIS. A credit note refers to a prior invoice
 * ({@code oriInvoiceId}), so this service leaves the note PENDING, not FAILED,
 * until the source sale itself has an EFRIS invoice number and id.
 *
 * <p>A credit note whose products lack an EFRIS commodity category is likewise
 * held as {@code PENDING}, with a message naming the first such product.
 */
@Service
public class EfrisCreditNoteSyncService {

    private static final String INVOICE_TYPE = "2";            // credit note
    /**
     * Also used as the default exciseFlag on every line; applyExcise replaces it only for lines
     * whose original sale line carries excise.
     */
    private static final String NOT_DEEMED = "2";
    /**
     * This and the next two codes are sent unchanged on every request and do not depend on the
     * credit note or the profile.
     */
    private static final String DATA_SOURCE = "106";
    private static final String INDUSTRY_CODE_GENERAL = "101";
    private static final String APPLY_CATEGORY_RETURN = "101"; // invoiceApplyCategoryCode
    /** For receipts the line {@code taxRate} is sent empty. */
    private static final String RECEIPT_INVOICE_KIND = "2";
    /**
     * Chosen when the profile's invoiceKind equals RECEIPT_INVOICE_KIND; with an empty rate such
     * lines also add no tax to the summary.
     */
    private static final String RECEIPT_TAX_RATE = "";

    /**
     * toBuyerDetails picks the business type only when the customer has a non-blank TIN.
     */
    private static final String BUYER_TYPE_BUSINESS = "0";
    private static final String BUYER_TYPE_INDIVIDUAL = "1";

    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final EfrisApiClient efrisApiClient;
    private final BusinessProfileRepository businessProfileRepository;
    private final CreditNoteRepository creditNoteRepository;

    public EfrisCreditNoteSyncService(EfrisApiClient efrisApiClient,
                                      BusinessProfileRepository businessProfileRepository,
                                      CreditNoteRepository creditNoteRepository) {
        this.efrisApiClient = efrisApiClient;
        this.businessProfileRepository = businessProfileRepository;
        this.creditNoteRepository = creditNoteRepository;
    }

    /**
     * Submits the credit note, updates its {@code efrisSyncStatus}/{@code efrisSyncMessage}
     * (and {@code efrisReferenceNo} on success), and saves it. If this store has EFRIS
     * submission disabled, marks the note NOT_APPLICABLE. If the store is not yet set
     * up, or the original sale has no EFRIS invoice number yet, or a line's product has
     * no commodity category set, marks the note PENDING rather than
     * attempting a call that cannot succeed.
     */
    public void sync(CreditNote creditNote) {
        // The profile is always the row with id 1; a missing row is handled like an incomplete
        // setup.
        BusinessProfile profile = businessProfileRepository.findById(1L).orElse(null);
        if (profile == null || !profile.isSetupComplete()) {
            // Not set up yet - held as PENDING rather than FAILED.
            creditNote.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            creditNote.setEfrisSyncMessage(
                    "Business setup is not complete - finish Settings before syncing with EFRIS.");
            creditNoteRepository.save(creditNote);
            return;
        }
        // Because the setup check comes first, an incomplete profile yields PENDING even when
        // EFRIS is disabled.
        if (!profile.isEfrisEnabled()) {
            creditNote.setEfrisSyncStatus(EfrisSyncStatus.NOT_APPLICABLE);
            creditNote.setEfrisSyncMessage("EFRIS submission is disabled in Settings.");
            creditNoteRepository.save(creditNote);
            return;
        }

        // Both values are required: the number goes into creditNoteInfo.oriInvoiceNo and the id
        // into the request's oriInvoiceId.
        if (isBlank(creditNote.getOriginalSale().getEfrisInvoiceNo())
                || isBlank(creditNote.getOriginalSale().getEfrisInvoiceId())) {
            creditNote.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
            creditNote.setEfrisSyncMessage("The original sale \"" + creditNote.getOriginalSale().getInvoiceNumber()
                    + "\" has not been accepted by EFRIS yet - retry once it has an EFRIS invoice number.");
            creditNoteRepository.save(creditNote);
            return;
        }

        // Every line is checked before any request is built; the scan stops at the first product
        // without a category, so the message names only that product.
        for (CreditNoteItem item : creditNote.getItems()) {
            if (isBlank(item.getProduct().getEfrisCommodityCategoryId())) {
                creditNote.setEfrisSyncStatus(EfrisSyncStatus.PENDING);
                creditNote.setEfrisSyncMessage("Product \"" + item.getProduct().getName()
                        + "\" has no EFRIS commodity category - pick one on the product form.");
                creditNoteRepository.save(creditNote);
                return;
            }
        }

        EfrisCreditNoteRequest request = toRequest(creditNote, profile);
        // The base URL is read from the profile on each call, so a changed setting takes effect on
        // the next sync.
        EfrisCallResult result = efrisApiClient.sendCreditNote(profile.getEfrisApiBaseUrl(), request);

        if (result.isSuccess()) {
            creditNote.setEfrisSyncStatus(EfrisSyncStatus.SYNCED);
            creditNote.setEfrisSyncMessage(null);
            // When the result carries no reference number, any reference stored earlier is kept.
            if (result.getReferenceNo() != null) {
                creditNote.setEfrisReferenceNo(result.getReferenceNo());
            }
        } else {
            // Unlike the precondition cases, a rejected call is FAILED, and the client's message
            // is stored as the reason.
            creditNote.setEfrisSyncStatus(EfrisSyncStatus.FAILED);
            creditNote.setEfrisSyncMessage(result.getMessage());
        }
        creditNoteRepository.save(creditNote);
    }

    private EfrisCreditNoteRequest toRequest(CreditNote creditNote, BusinessProfile profile) {
        String oriInvoiceNo = creditNote.getOriginalSale().getEfrisInvoiceNo();

        EfrisBasicInformationDto basicInformation = new EfrisBasicInformationDto();
        basicInformation.invoiceKind = profile.getInvoiceKind();
        basicInformation.invoiceType = INVOICE_TYPE;
        basicInformation.invoiceNumber = creditNote.getCreditNoteNumber();
        basicInformation.invoiceDate = creditNote.getCreditNoteDate().format(DATE_FORMAT);
        basicInformation.currency = profile.getCurrency();
        basicInformation.dataSource = DATA_SOURCE;
        basicInformation.invoiceIndustryCode = INDUSTRY_CODE_GENERAL;
        // Without a requesting user the operator is sent as null.
        basicInformation.operator = creditNote.getRequestedBy() != null ? creditNote.getRequestedBy().getFullName() : null;

        EfrisSellerDetailsDto sellerDetails = new EfrisSellerDetailsDto();
        sellerDetails.tin = profile.getTin();
        sellerDetails.ninBrn = profile.getNinBrn();
        sellerDetails.legalName = profile.getLegalName();
        sellerDetails.businessName = profile.getBusinessName();
        sellerDetails.address = profile.getAddress();
        sellerDetails.mobilePhone = profile.getMobilePhone();
        sellerDetails.linePhone = profile.getLinePhone();
        sellerDetails.emailAddress = profile.getEmailAddress();
        // The credit note number is reused as invoiceNumber, seller referenceNo and
        // sellersReferenceNo.
        sellerDetails.referenceNo = creditNote.getCreditNoteNumber();

        EfrisCreditNoteBuyerDetailsDto buyerDetails = toBuyerDetails(creditNote.getCustomer(), profile);

        EfrisCreditNoteInfoDto creditNoteInfo = new EfrisCreditNoteInfoDto();
        creditNoteInfo.oriInvoiceNo = oriInvoiceNo;
        creditNoteInfo.reasonCode = creditNote.getReasonCode();
        String reason = creditNote.getReason();
        // A blank or missing reason is replaced by the default text for the reason code.
        creditNoteInfo.reason = !isBlank(reason) ? reason : defaultReason(creditNote.getReasonCode());
        creditNoteInfo.invoiceApplyCategoryCode = APPLY_CATEGORY_RETURN;
        creditNoteInfo.sellersReferenceNo = creditNote.getCreditNoteNumber();

        // orderNumber is the product's line position on the original sale.
        Map<Long, Integer> orderNumberByProduct = new HashMap<>();
        Map<Long, SaleItem> originalLineByProduct = new HashMap<>();
        List<SaleItem> originalLines = creditNote.getOriginalSale().getItems();
        // Indexes are zero-based, so the first original line gets orderNumber 0. If a product
        // appears on several original lines, the later line overwrites the earlier one in both
        // maps.
        for (int i = 0; i < originalLines.size(); i++) {
            orderNumberByProduct.put(originalLines.get(i).getProduct().getId(), i);
            originalLineByProduct.put(originalLines.get(i).getProduct().getId(), originalLines.get(i));
        }

        boolean isReceipt = RECEIPT_INVOICE_KIND.equals(basicInformation.invoiceKind);
        List<EfrisCreditNoteItemDto> goodsDetails = new ArrayList<>();
        double sumLineTotal = 0;
        double sumTax = 0;
        for (CreditNoteItem item : creditNote.getItems()) {
            EfrisCreditNoteItemDto d = new EfrisCreditNoteItemDto();
            d.item = item.getProduct().getName();
            d.itemCode = item.getProduct().getCode();
            d.unitOfMeasure = item.getProduct().getUnit() != null
                    ? item.getProduct().getUnit().getEfrisUnitCode()
                    : null;
            // Quantity is negated while unit price stays positive, so returning 2 units at 5900
            // sends qty -2.0 and gives every line total a negative sign.
            d.qty = item.getQuantity().negate().doubleValue();
            d.unitPrice = item.getUnitPrice().doubleValue();
            d.taxRate = isReceipt ? RECEIPT_TAX_RATE : mapTaxRate(item.getTaxRate());
            d.goodsCategoryId = item.getProduct().getEfrisCommodityCategoryId();
            // A product not found on the original sale falls back to orderNumber 0 and gets no
            // excise fields.
            d.orderNumber = String.valueOf(orderNumberByProduct.getOrDefault(item.getProduct().getId(), 0));
            d.deemedFlag = NOT_DEEMED;
            d.exciseFlag = NOT_DEEMED;
            SaleItem original = originalLineByProduct.get(item.getProduct().getId());
            if (original != null) {
                // The positive quantity and subtotal are passed; applyExcise takes the absolute
                // value of the tax anyway.
                applyExcise(d, original, item.getQuantity(), item.getQuantity().multiply(item.getUnitPrice()));
            }
            goodsDetails.add(d);

            // Line total is rounded to 4 decimals: -2 × 5900 = -11800.0. Only a "0.18" rate adds
            // tax, extracted from the inclusive total: -11800 / 1.18 × 0.18 = -1800.0. Zero,
            // exempt and receipt lines add 0.
            double lineTotal = Math.round(d.qty * d.unitPrice * 10000.0) / 10000.0;
            double lineTax = "0.18".equals(d.taxRate)
                    ? Math.round((lineTotal / 1.18) * 0.18 * 10000.0) / 10000.0
                    : 0;
            sumLineTotal += lineTotal;
            sumTax += lineTax;
        }

        EfrisCreditNoteSummaryDto summary = new EfrisCreditNoteSummaryDto();
        // The line totals are tax-inclusive: grossAmount holds them, netAmount is gross minus tax.
        summary.netAmount = Math.round((sumLineTotal - sumTax) * 10000.0) / 10000.0;
        summary.taxAmount = Math.round(sumTax * 10000.0) / 10000.0;
        summary.grossAmount = Math.round(sumLineTotal * 10000.0) / 10000.0;
        summary.itemCount = goodsDetails.size();

        EfrisCreditNoteRequest request = new EfrisCreditNoteRequest(
                goodsDetails, sellerDetails, basicInformation, buyerDetails, creditNoteInfo);
        // oriInvoiceId and the summary are set after construction because the constructor takes
        // only the five sections.
        request.setOriInvoiceId(creditNote.getOriginalSale().getEfrisInvoiceId());
        request.setSummary(summary);
        return request;
    }

    private EfrisCreditNoteBuyerDetailsDto toBuyerDetails(Customer customer, BusinessProfile profile) {
        EfrisCreditNoteBuyerDetailsDto buyer = new EfrisCreditNoteBuyerDetailsDto();
        // A customer without a TIN, or no customer at all, is sent as an individual buyer with no
        // buyerTin.
        if (customer != null && !isBlank(customer.getTin())) {
            buyer.buyerType = BUYER_TYPE_BUSINESS;
            buyer.buyerTin = customer.getTin();
        } else {
            buyer.buyerType = BUYER_TYPE_INDIVIDUAL;
        }
        buyer.buyerLegalName = customer != null ? customer.getName() : null;
        buyer.buyerName = customer != null ? customer.getName() : null;
        String address = customer != null ? customer.getAddress() : null;
        // The buyer address falls back to the seller's profile address when the customer is
        // missing or has a blank address.
        buyer.buyerAddress = !isBlank(address) ? address : profile.getAddress();
        return buyer;
    }

    private String mapTaxRate(TaxRate taxRate) {
        return switch (taxRate) {
            case STANDARD -> "0.18";
            case ZERO -> "0";
            case EXEMPT -> "-";
            // Any other TaxRate constant is sent as "0", the same as ZERO.
            default -> "0";
        };
    }

    /** Default reason text for a {@code reasonCode} when none was entered. */
    private String defaultReason(String reasonCode) {
        if ("101".equals(reasonCode)) return "Return of products due to expiry or damage";
        if ("102".equals(reasonCode)) return "Cancellation of purchase";
        if ("103".equals(reasonCode)) return "Invoice amount wrongly stated";
        if ("104".equals(reasonCode)) return "Partial or complete waive off";
        // Unknown or null codes get the generic text "Credit note".
        return "Credit note";
    }

    private boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so "  " fails the precondition checks the same
        // way null does.
        return value == null || value.trim().isEmpty();
    }

    private void applyExcise(EfrisCreditNoteItemDto d, SaleItem original, BigDecimal quantity,
                             BigDecimal lineSubtotal) {
        // Lines without excise keep the defaults set in toRequest and get no exciseTax.
        if (!original.isExciseApplicable()) return;

        d.exciseFlag = original.getExciseFlag();
        d.categoryId = original.getExciseCategoryId();
        d.categoryName = original.getExciseCategoryName();
        d.exciseRule = original.getExciseRule();
        d.exciseRate = original.getExciseRate();
        BigDecimal rate = new BigDecimal(original.getExciseRate());

        BigDecimal tax;
        // For rule "1" the excise is computed on a base with both VAT and excise removed. With
        // subtotal 1180 and rate 0.1: 1180 / 1.18 = 1000, 1000 / 1.1 = 909.090909, × 0.1 =
        // 90.9090909, which becomes 90.9091. The 1.18 divisor is applied whatever the line's VAT
        // rate.
        if ("1".equals(d.exciseRule)) {
            BigDecimal taxExclusive = lineSubtotal.divide(BigDecimal.valueOf(1.18), 6, RoundingMode.HALF_UP);
            BigDecimal baseBeforeExcise = taxExclusive.divide(BigDecimal.ONE.add(rate), 6, RoundingMode.HALF_UP);
            tax = baseBeforeExcise.multiply(rate);
        } else {
            // Any other rule charges per unit: quantity × stick × rate. The stick defaults to 1
            // when the sale line has none, so 3 units at stick 20 and rate 0.5 give 30. A stick of
            // 20.00 is sent as "20".
            BigDecimal stick = original.getExciseStick() != null ? original.getExciseStick() : BigDecimal.ONE;
            d.stick = stick.stripTrailingZeros().toPlainString();
            d.exciseCurrency = original.getExciseCurrency();
            d.exciseUnit = original.getExciseUnit();
            tax = quantity.multiply(stick).multiply(rate);
        }
        // abs keeps exciseTax positive even though the line qty is negative, and it is rounded
        // HALF_UP to 4 decimals before conversion to double.
        d.exciseTax = tax.abs().setScale(4, RoundingMode.HALF_UP).doubleValue();
    }
}
