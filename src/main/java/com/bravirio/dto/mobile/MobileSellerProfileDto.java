package com.bravirio.dto.mobile;

/**
 * Seller profile sent to the mobile device.
 * Subset of the seller details without TIN or reference number, with currency and invoice kind
 * added.
 */
public class MobileSellerProfileDto {
    public String legalName;
    public String businessName;
    public String address;
    public String mobilePhone;
    public String linePhone;
    public String emailAddress;
    public String ninBrn;
    public String currency;     // e.g. "UGX"
    public String invoiceKind;
}
