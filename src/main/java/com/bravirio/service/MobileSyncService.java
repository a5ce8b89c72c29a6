/*
 * Keeps this shop in step with a remote mobile portal over HTTP. Each run pushes the business
 * profile, the active product catalogue with stock and EFRIS fields, and the active supplier
 * names, then pulls the records entered on mobile and books them here. Pending sales become
 * pre-invoiced sales under one shared mobile cashier account, pending stock-ins become purchases,
 * and each replayed record is acknowledged back to the portal as SYNCED or FAILED. Runs start once
 * when the application is ready and then at a fixed rate, while pullAllMobileInvoices is a
 * separate on-demand import of every portal invoice, deduplicated by invoice number. Every call
 * carries the profile's TIN as a query parameter and its API key in a header.
 */
package com.bravirio.service;

import com.bravirio.dto.BatchImportResult;
import com.bravirio.dto.mobile.MobileProductDto;
import com.bravirio.dto.mobile.MobileSaleItemDto;
import com.bravirio.dto.mobile.MobileSaleSyncDto;
import com.bravirio.dto.mobile.MobileSellerProfileDto;
import com.bravirio.dto.mobile.MobileStockInItemDto;
import com.bravirio.dto.mobile.MobileStockInSyncDto;
import com.bravirio.dto.mobile.PendingSyncResponse;
import com.bravirio.dto.mobile.SyncAckRequest;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.PaymentMethod;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.entity.Role;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.Sale;
import com.bravirio.entity.SaleItem;
import com.bravirio.entity.Supplier;
import com.bravirio.entity.TaxRate;
import com.bravirio.entity.User;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.RoleRepository;
import com.bravirio.repository.SaleRepository;
import com.bravirio.repository.UserRepository;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class MobileSyncService {

    private final BusinessProfileRepository profileRepository;
    private final ProductRepository productRepository;
    private final SupplierService supplierService;
    private final StockService stockService;
    private final SaleService saleService;
    private final SaleRepository saleRepository;
    private final PurchaseService purchaseService;
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final PasswordEncoder passwordEncoder;
    /**
     * Single client for every portal call; the base URL is read from the business profile on each
     * run, not from configuration here.
     */
    private final RestTemplate restTemplate;

    /**
     * Username of the one local account that is set as cashier on every sale booked from mobile
     * data; getOrCreateMobileUser creates it on first need.
     */
    private static final String MOBILE_USER_USERNAME = "mobile_app";

    private static final Logger log = LoggerFactory.getLogger(MobileSyncService.class);

    public MobileSyncService(BusinessProfileRepository profileRepository,
                              ProductRepository productRepository,
                              SupplierService supplierService,
                              StockService stockService,
                              SaleService saleService,
                              SaleRepository saleRepository,
                              PurchaseService purchaseService,
                              UserRepository userRepository,
                              RoleRepository roleRepository,
                              PasswordEncoder passwordEncoder,
                              RestTemplate restTemplate) {
        this.profileRepository  = profileRepository;
        this.productRepository  = productRepository;
        this.supplierService    = supplierService;
        this.stockService       = stockService;
        this.saleService        = saleService;
        this.saleRepository     = saleRepository;
        this.purchaseService    = purchaseService;
        this.userRepository     = userRepository;
        this.roleRepository     = roleRepository;
        this.passwordEncoder    = passwordEncoder;
        this.restTemplate       = restTemplate;
    }

    /**
     * Runs one sync as soon as the application is ready; a missing TIN or key makes syncNow throw,
     * which is only logged here so startup continues.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void syncOnStartup() {
        try {
            syncNow();
        } catch (Exception e) {
            // the scheduled sync tries again
            log.warn("Mobile sync at startup failed: {}", e.getMessage());
        }
    }

    /**
     * The interval comes from mobile.sync.interval-ms and defaults to 15000 ms; with fixedRate,
     * runs are spaced from their start times. Any exception, including the setup check in syncNow,
     * is logged and ends only this run.
     */
    @Scheduled(fixedRateString = "${mobile.sync.interval-ms:15000}")
    public void scheduledSync() {
        try {
            syncNow();
        } catch (Exception e) {
            // the next run tries again
            log.warn("Scheduled mobile sync failed: {}", e.getMessage());
        }
    }

    /**
     * Only the business profile with id 1 is read; without it, or with a blank TIN or API key,
     * nothing is sent. The four steps have no error handling of their own, so a failing push ends
     * the run before pending records are pulled.
     */
    public void syncNow() {
        BusinessProfile profile = profileRepository.findById(1L).orElse(null);
        if (profile == null || isBlank(profile.getTin()) || isBlank(profile.getMobileApiKey())) {
            throw new IllegalStateException("TIN and Mobile API Key must be set in Business Setup first.");
        }
        String tin       = profile.getTin().trim();
        String portalUrl = profile.getMobilePortalUrl();
        // One header set is reused for every request in the run, GETs included; the key is trimmed
        // so whitespace typed in setup does not reach the portal.
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Mobile-Api-Key", profile.getMobileApiKey().trim());
        headers.setContentType(MediaType.APPLICATION_JSON);

        pushSellerProfile(portalUrl, tin, headers, profile);
        pushProducts(portalUrl, tin, headers);
        pushSuppliers(portalUrl, tin, headers);
        pullAndReplayPending(portalUrl, tin, headers);
    }


    /**
     * Sends the profile fields as they are, nulls included; the response body is ignored, and an
     * error status from the portal surfaces as an exception from RestTemplate.
     */
    private void pushSellerProfile(String portalUrl, String tin, HttpHeaders headers, BusinessProfile profile) {
        MobileSellerProfileDto dto = new MobileSellerProfileDto();
        dto.legalName    = profile.getLegalName();
        dto.businessName = profile.getBusinessName();
        dto.address      = profile.getAddress();
        dto.mobilePhone  = profile.getMobilePhone();
        dto.linePhone    = profile.getLinePhone();
        dto.emailAddress = profile.getEmailAddress();
        dto.ninBrn       = profile.getNinBrn();
        dto.currency     = profile.getCurrency();
        dto.invoiceKind  = profile.getInvoiceKind();

        restTemplate.exchange(
                portalUrl + "/api/sync/profile?tin=" + tin,
                HttpMethod.POST, new HttpEntity<>(dto, headers), Void.class);
    }

    // -- Products -------------------------------------------------------------

    private void pushProducts(String portalUrl, String tin, HttpHeaders headers) {
        // Only active products are sent, each with its stock level computed by StockService at
        // push time, so the portal sees stock as of this run.
        List<MobileProductDto> dtos = new ArrayList<>();
        for (Product p : productRepository.findByActiveTrue()) {
            MobileProductDto dto = new MobileProductDto();
            dto.code          = p.getCode();
            dto.name          = p.getName();
            dto.icon          = p.getIcon();
            dto.sellingPrice  = p.getSellingPrice();
            dto.taxRate       = mapTaxRate(p.getTaxRate());
            dto.currentStock  = stockService.currentStock(p);
            // EFRIS fields
            dto.goodsCategoryId   = p.getEfrisCommodityCategoryId();
            // Units are optional; a product without a unit, or without a piece measure unit below,
            // sends null for that code instead of failing.
            dto.unitCode          = p.getUnit() != null ? p.getUnit().getEfrisUnitCode() : null;
            dto.isService         = p.isService();
            dto.exciseApplicable  = p.isExciseApplicable();
            dto.exciseCategoryId  = p.getExciseCategoryId();
            dto.exciseCategoryName = p.getExciseCategoryName();
            dto.pieceMeasureUnit  = p.getPieceMeasureUnit() != null ? p.getPieceMeasureUnit().getEfrisUnitCode() : null;
            dto.exciseRatePercent = p.getExciseRatePercent();
            dto.exciseRatePrice   = p.getExciseRatePrice();
            dto.exciseStick       = p.getExciseStick();
            dtos.add(dto);
        }

        restTemplate.exchange(
                portalUrl + "/api/sync/products?tin=" + tin,
                HttpMethod.POST, new HttpEntity<>(dtos, headers), Void.class);
    }

    /**
     * Converts the enum to the string sent in the product payload: STANDARD gives "0.18", ZERO
     * gives "0", and EXEMPT gives "-", so exempt stays distinct from zero-rated. A null rate or
     * any other constant also gives "0".
     */
    private String mapTaxRate(TaxRate taxRate) {
        if (taxRate == null) return "0";
        switch (taxRate) {
            case STANDARD:   return "0.18";
            case ZERO:       return "0";
            case EXEMPT:     return "-";
            default:         return "0";
        }
    }

    /**
     * Only names are sent, for active suppliers only, in the order findActive returns them.
     */
    private void pushSuppliers(String portalUrl, String tin, HttpHeaders headers) {
        List<String> names = new ArrayList<>();
        for (Supplier s : supplierService.findActive()) {
            names.add(s.getName());
        }
        restTemplate.exchange(
                portalUrl + "/api/sync/suppliers?tin=" + tin,
                HttpMethod.POST, new HttpEntity<>(names, headers), Void.class);
    }

    // -- Pending records (sales + stock-in) -----------------------------------

    private void pullAndReplayPending(String portalUrl, String tin, HttpHeaders headers) {
        // The body can be null, for example on an empty response, which ends this step with
        // nothing replayed.
        PendingSyncResponse pending = restTemplate.exchange(
                portalUrl + "/api/sync/pending?tin=" + tin,
                HttpMethod.GET, new HttpEntity<>(headers),
                PendingSyncResponse.class).getBody();

        if (pending == null) return;

        // Sales are replayed before stock-ins, and a null list is skipped. Each record is booked
        // and acknowledged before the next one starts.
        if (pending.sales != null) {
            for (MobileSaleSyncDto saleDto : pending.sales) {
                replaySale(portalUrl, tin, headers, saleDto);
            }
        }

        // Stock-ins are reached only if every sale ack was sent without an exception.
        if (pending.stockIns != null) {
            for (MobileStockInSyncDto stockInDto : pending.stockIns) {
                replayStockIn(portalUrl, tin, headers, stockInDto);
            }
        }
    }

    /**
     * Every pending sale gets exactly one ack, SYNCED with the local invoice number or FAILED with
     * the exception message. A sale already booked here (its earlier ack was lost) is acked SYNCED
     * again without being booked twice. A failure in one sale does not stop the others. An
     * exception thrown by sendAck itself does stop the loop.
     */
    private void replaySale(String portalUrl, String tin, HttpHeaders headers,
                            MobileSaleSyncDto dto) {
        SyncAckRequest ack = new SyncAckRequest();
        ack.type = "SALE";
        ack.id   = dto.id;
        try {
            // A null invoice number skips the duplicate check, so such a sale is always booked
            // anew.
            boolean booked = dto.invoiceNumber != null && saleRepository.existsByInvoiceNumber(dto.invoiceNumber);
            Sale saved = booked ? null : buildAndSaveSale(dto);
            ack.status    = "SYNCED";
            // When the sale was already booked, saved stays null, so the reference is taken from
            // the incoming invoice number.
            ack.syncedRef = booked ? dto.invoiceNumber : saved.getInvoiceNumber();
        } catch (Exception e) {
            ack.status       = "FAILED";
            ack.errorMessage = e.getMessage();
        }
        sendAck(portalUrl, tin, headers, ack);
    }


    /**
     * Builds an unsaved Sale from the mobile record and hands it to
     * SaleService.recordPreInvoicedSale, whose returned sale is what callers use. An exception
     * raised here, such as an unknown payment method name, an unknown product code, a null items
     * list or a missing CASHIER role, occurs before that call; the caller turns it into a FAILED
     * ack or an import error.
     */
    private Sale buildAndSaveSale(MobileSaleSyncDto dto) {
        Sale sale = new Sale();
        // The invoice number issued on the mobile side is kept, and both callers use it to detect
        // a sale that is already booked.
        sale.setInvoiceNumber(dto.invoiceNumber);
        sale.setCashier(getOrCreateMobileUser());
        sale.setMobileOperatorName(dto.operatorName);
        // valueOf needs the exact constant name, so "cash" in lower case throws; a null method
        // falls back to CASH.
        sale.setPaymentMethod(dto.paymentMethod != null
                ? PaymentMethod.valueOf(dto.paymentMethod) : PaymentMethod.CASH);
        sale.setAmountPaid(dto.amountPaid != null ? dto.amountPaid : BigDecimal.ZERO);

        // The match ignores case: "synced" gives SYNCED, "not_applicable" gives NOT_APPLICABLE,
        // and anything else, null included, is stored as FAILED.
        EfrisSyncStatus efrisSyncStatus = "SYNCED".equalsIgnoreCase(dto.efrisStatus)
                ? EfrisSyncStatus.SYNCED
                : "NOT_APPLICABLE".equalsIgnoreCase(dto.efrisStatus)
                ? EfrisSyncStatus.NOT_APPLICABLE
                : EfrisSyncStatus.FAILED;
        sale.setEfrisSyncStatus(efrisSyncStatus);
        sale.setEfrisSyncMessage(dto.efrisSyncMessage);
        sale.setEfrisInvoiceNo(dto.efrisInvoiceNo);
        sale.setEfrisInvoiceId(dto.efrisInvoiceId);
        sale.setEfrisAntifakeCode(dto.efrisAntifakeCode);
        sale.setEfrisQrCode(dto.efrisQrCode);

        // Every line must name a known product code; the first unknown code aborts the whole sale,
        // so a sale is never booked with some lines left out.
        for (MobileSaleItemDto itemDto : dto.items) {
            Product product = productRepository.findByCode(itemDto.code)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown product code: " + itemDto.code));
            SaleItem item = new SaleItem();
            item.setProduct(product);
            item.setQuantity(itemDto.quantity);
            // A line without a price takes the product's current local selling price.
            item.setUnitPrice(itemDto.unitPrice != null ? itemDto.unitPrice : product.getSellingPrice());
            sale.getItems().add(item);
        }

        return saleService.recordPreInvoicedSale(sale);
    }

    // -- Pull all mobile invoices ---------------------------------------------

    /**
     * Pulls every invoice from the mobile portal and creates a shop sale for
     * each one that doesn't already exist here.
     * Uses the invoice number for deduplication so repeated calls are safe.
     */
    public BatchImportResult pullAllMobileInvoices() {
        // Same preconditions and headers as syncNow, checked again because this method is called
        // on its own.
        BusinessProfile profile = profileRepository.findById(1L).orElse(null);
        if (profile == null || isBlank(profile.getTin()) || isBlank(profile.getMobileApiKey())) {
            throw new IllegalStateException("TIN and Mobile API Key must be set in Business Setup first.");
        }
        String tin       = profile.getTin().trim();
        String portalUrl = profile.getMobilePortalUrl();
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Mobile-Api-Key", profile.getMobileApiKey().trim());
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Fetches the whole invoice list in one call and, unlike the pending replay, sends no acks
        // back.
        MobileSaleSyncDto[] sales = restTemplate.exchange(
                portalUrl + "/api/sync/all-invoices?tin=" + tin,
                HttpMethod.GET, new HttpEntity<>(headers),
                MobileSaleSyncDto[].class).getBody();

        BatchImportResult result = new BatchImportResult("mobile-invoices");
        // A null body returns a result with nothing counted.
        if (sales == null) return result;

        for (MobileSaleSyncDto dto : sales) {
            // Invoices already present here are counted as skipped, so a second run creates
            // nothing for invoices the first run booked.
            if (saleRepository.existsByInvoiceNumber(dto.invoiceNumber)) {
                result.incrementSkipped();
                continue;
            }
            try {
                buildAndSaveSale(dto);
                result.incrementCreated();
            } catch (Exception e) {
                // Row index 0 is passed for every error, so failures are told apart by the invoice
                // number in the message; one failure does not stop the remaining invoices.
                result.addError(0, "Invoice " + dto.invoiceNumber + ": " + e.getMessage());
            }
        }
        return result;
    }

    // -- Stock-in replay ------------------------------------------------------

    private void replayStockIn(String portalUrl, String tin, HttpHeaders headers,
                               MobileStockInSyncDto dto) {
        // Handled like a pending sale but with no duplicate check, so each stock-in received here
        // is booked as a new purchase.
        SyncAckRequest ack = new SyncAckRequest();
        ack.type = "STOCK_IN";
        ack.id   = dto.id;
        try {
            Purchase purchase = new Purchase();
            purchase.setNotes(dto.notes);

            // A missing or blank supplier name leaves the purchase without a supplier; otherwise
            // the trimmed name is matched or created.
            if (!isBlank(dto.supplierName)) {
                purchase.setSupplier(findOrCreateSupplier(dto.supplierName.trim()));
            }

            // An unknown product code throws before purchaseService.save, so no purchase and no
            // ledger entries are written for that stock-in and the ack is FAILED.
            for (MobileStockInItemDto itemDto : dto.items) {
                Product product = productRepository.findByCode(itemDto.code)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown product code: " + itemDto.code));
                PurchaseItem item = new PurchaseItem();
                item.setProduct(product);
                item.setQuantity(itemDto.quantity);
                item.setUnitCost(itemDto.unitCost);
                purchase.getItems().add(item);
            }

            // PurchaseService.save assigns the purchase number, posts the stock ledger entries and
            // syncs to EFRIS; the returned number becomes the reference sent to the portal.
            Purchase saved = purchaseService.save(purchase);
            ack.status    = "SYNCED";
            ack.syncedRef = saved.getPurchaseNumber();
        } catch (Exception e) {
            ack.status       = "FAILED";
            ack.errorMessage = e.getMessage();
        }
        sendAck(portalUrl, tin, headers, ack);
    }

    // -- Helpers --------------------------------------------------------------

    private void sendAck(String portalUrl, String tin, HttpHeaders headers, SyncAckRequest ack) {
        // The response body is ignored; an HTTP error throws out of the replay method and ends the
        // pending loop.
        restTemplate.exchange(
                portalUrl + "/api/sync/ack?tin=" + tin,
                HttpMethod.POST, new HttpEntity<>(ack, headers), Void.class);
    }

    /** Matching ignores case, so "Acme" and "ACME" resolve to the same supplier. */
    private Supplier findOrCreateSupplier(String name) {
        // Only active suppliers are scanned, one by one; a name that matches none of them creates
        // a new supplier.
        for (Supplier s : supplierService.findActive()) {
            if (s.getName().equalsIgnoreCase(name)) return s;
        }
        Supplier created = new Supplier();
        created.setName(name);
        return supplierService.save(created);
    }

    private User getOrCreateMobileUser() {
        // The account is created once, then found by username on later calls.
        return userRepository.findByUsername(MOBILE_USER_USERNAME).orElseGet(() -> {
            Role cashierRole = roleRepository.findByName(RoleName.CASHIER)
                    .orElseThrow(() -> new IllegalStateException("CASHIER role missing"));
            User user = new User();
            user.setFullName("Mobile App");
            user.setUsername(MOBILE_USER_USERNAME);
            // The PIN is 8 random bytes, Base64-encoded and hashed, and the plain form is never
            // kept, so nobody can sign in with it.
            byte[] randomPin = new byte[8];
            new SecureRandom().nextBytes(randomPin);
            user.setPinHash(passwordEncoder.encode(Base64.getEncoder().encodeToString(randomPin)));
            user.setRole(cashierRole);
            user.setActive(true);
            return userRepository.save(user);
        });
    }

    /**
     * Treats null and whitespace-only strings as blank.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
