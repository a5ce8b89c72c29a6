/*
 * Maps the business_profile table, meant to hold one row of shop settings: identity and contact
 * details, the EFRIS endpoint and device number, the mobile app key and portal address, currency,
 * receipt format and invoice kind, setup and EFRIS switches, four restaurant module flags and
 * licence check times. The id starts at 1, so a new instance targets that same row. Field
 * initialisers only seed new objects; when a row is loaded, its column values replace them, so a
 * null column comes back as null. The getters for the portal address and the invoice kind put
 * their default back in that case, while every other getter returns the stored value as it is.
 */
package com.bravirio.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** Single-row table holding the shop's configuration. */
@Entity
@Table(name = "business_profile")
public class BusinessProfile {

    /**
     * No generator is declared, so the id is whatever the object holds; calling setId with any
     * other value would persist a second row.
     */
    @Id
    private Long id = 1L;   // single row, always id = 1

    @Column(length = 30)
    private String tin;

    @Column(name = "nin_brn", length = 30)
    private String ninBrn;       // NIN / BRN

    @Column(name = "legal_name", length = 150)
    private String legalName;

    @Column(name = "business_name", length = 150)
    private String businessName;

    @Column(length = 255)
    private String address;

    @Column(name = "mobile_phone", length = 20)
    private String mobilePhone;

    @Column(name = "line_phone", length = 20)
    private String linePhone;

    @Column(name = "email_address", length = 100)
    private String emailAddress;

    /**
     * The default applies to new objects only; getEfrisApiBaseUrl has no fallback, so a null or
     * blank column is returned as is.
     */
    @Column(name = "efris_api_base_url", length = 255)
    private String efrisApiBaseUrl = "https://api.posvendor.example/efris-api";

    @Column(name = "device_no", length = 50)
    private String deviceNo;    // device number

    /**
     * Up to 64 characters with no default, so it stays null until a key is set.
     */
    @Column(name = "mobile_api_key", length = 64)
    private String mobileApiKey;  // customer's key for the mobile apps

    /**
     * Same default as the fallback in getMobilePortalUrl, so a new profile and a loaded profile
     * with an empty column give the same address.
     */
    @Column(name = "mobile_portal_url", length = 255)
    private String mobilePortalUrl = "https://portal.posvendor.example";

    /**
     * Free text up to 10 characters; nothing in this class checks it against a list of currency
     * codes.
     */
    @Column(length = 10)
    private String currency = "UGX";

    /**
     * Plain text rather than an enum, so any value up to 20 characters is accepted here.
     */
    @Column(name = "receipt_format", length = 20)
    private String receiptFormat = "THERMAL_80MM";

    /**
     * An empty string is stored and returned as is; only null falls back to the default in
     * getInvoiceKind.
     */
    @Column(name = "invoice_kind", length = 5)
    private String invoiceKind = "1";   // invoice kind for fiscalized sales, "1" by default

    /**
     * Primitive field with a NOT NULL column, so a fresh profile starts at false and a row can
     * never hold null here.
     */
    @Column(name = "setup_complete", nullable = false)
    private boolean setupComplete = false;

    /**
     * EFRIS starts switched on for new profiles, unlike the restaurant modules below.
     */
    @Column(name = "efris_enabled", nullable = false)
    private boolean efrisEnabled = true;

    // ── Optional restaurant workflow modules, all off by default ────────────

    @Column(name = "table_service_enabled", nullable = false)
    private boolean tableServiceEnabled = false;

    @Column(name = "open_tabs_enabled", nullable = false)
    private boolean openTabsEnabled = false;

    @Column(name = "menu_modifiers_enabled", nullable = false)
    private boolean menuModifiersEnabled = false;

    @Column(name = "kitchen_display_enabled", nullable = false)
    private boolean kitchenDisplayEnabled = false;

    /** Operating licence status. */
    @Column(name = "license_status", length = 30)
    private String licenseStatus;

    /**
     * Licence times are LocalDateTime and carry no time zone, so they hold whatever clock the
     * writer used.
     */
    @Column(name = "license_checked_at")
    private LocalDateTime licenseCheckedAt;

    @Column(name = "license_expiry_at")
    private LocalDateTime licenseExpiryAt;

    @Column(name = "license_last_seen_at")
    private LocalDateTime licenseLastSeenAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTin() { return tin; }
    public void setTin(String tin) { this.tin = tin; }
    public String getNinBrn() { return ninBrn; }
    public void setNinBrn(String ninBrn) { this.ninBrn = ninBrn; }
    public String getLegalName() { return legalName; }
    public void setLegalName(String legalName) { this.legalName = legalName; }
    public String getBusinessName() { return businessName; }
    public void setBusinessName(String businessName) { this.businessName = businessName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
    public String getLinePhone() { return linePhone; }
    public void setLinePhone(String linePhone) { this.linePhone = linePhone; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public String getEfrisApiBaseUrl() { return efrisApiBaseUrl; }
    public void setEfrisApiBaseUrl(String efrisApiBaseUrl) { this.efrisApiBaseUrl = efrisApiBaseUrl; }
    public String getDeviceNo() { return deviceNo; }
    public void setDeviceNo(String deviceNo) { this.deviceNo = deviceNo; }
    public String getMobileApiKey() { return mobileApiKey; }
    public void setMobileApiKey(String mobileApiKey) { this.mobileApiKey = mobileApiKey; }
    /**
     * Falls back when the value is null or only whitespace: for "   ", trim gives an empty string
     * and the default is returned. A non-blank value is returned untrimmed, surrounding spaces
     * included.
     */
    public String getMobilePortalUrl() {
        return mobilePortalUrl != null && !mobilePortalUrl.trim().isEmpty()
                ? mobilePortalUrl : "https://portal.posvendor.example";
    }
    /**
     * Stores the value as given, blank included; the fallback is applied only on read.
     */
    public void setMobilePortalUrl(String mobilePortalUrl) { this.mobilePortalUrl = mobilePortalUrl; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getReceiptFormat() { return receiptFormat; }
    public void setReceiptFormat(String receiptFormat) { this.receiptFormat = receiptFormat; }
    /**
     * Only null is replaced; unlike getMobilePortalUrl, a blank value is returned unchanged.
     */
    public String getInvoiceKind() { return invoiceKind != null ? invoiceKind : "1"; }
    public void setInvoiceKind(String invoiceKind) { this.invoiceKind = invoiceKind; }
    public boolean isSetupComplete() { return setupComplete; }
    public void setSetupComplete(boolean setupComplete) { this.setupComplete = setupComplete; }
    public boolean isEfrisEnabled() { return efrisEnabled; }
    public void setEfrisEnabled(boolean efrisEnabled) { this.efrisEnabled = efrisEnabled; }

    public boolean isTableServiceEnabled() { return tableServiceEnabled; }
    public void setTableServiceEnabled(boolean tableServiceEnabled) { this.tableServiceEnabled = tableServiceEnabled; }
    public boolean isOpenTabsEnabled() { return openTabsEnabled; }
    public void setOpenTabsEnabled(boolean openTabsEnabled) { this.openTabsEnabled = openTabsEnabled; }
    public boolean isMenuModifiersEnabled() { return menuModifiersEnabled; }
    public void setMenuModifiersEnabled(boolean menuModifiersEnabled) { this.menuModifiersEnabled = menuModifiersEnabled; }
    public boolean isKitchenDisplayEnabled() { return kitchenDisplayEnabled; }
    public void setKitchenDisplayEnabled(boolean kitchenDisplayEnabled) { this.kitchenDisplayEnabled = kitchenDisplayEnabled; }

    /**
     * Status is free text up to 30 characters, with no fixed set of values in this class.
     */
    public String getLicenseStatus() { return licenseStatus; }
    public void setLicenseStatus(String licenseStatus) { this.licenseStatus = licenseStatus; }
    public LocalDateTime getLicenseCheckedAt() { return licenseCheckedAt; }
    public void setLicenseCheckedAt(LocalDateTime licenseCheckedAt) { this.licenseCheckedAt = licenseCheckedAt; }
    public LocalDateTime getLicenseExpiryAt() { return licenseExpiryAt; }
    public void setLicenseExpiryAt(LocalDateTime licenseExpiryAt) { this.licenseExpiryAt = licenseExpiryAt; }
    public LocalDateTime getLicenseLastSeenAt() { return licenseLastSeenAt; }
    public void setLicenseLastSeenAt(LocalDateTime licenseLastSeenAt) { this.licenseLastSeenAt = licenseLastSeenAt; }
}
