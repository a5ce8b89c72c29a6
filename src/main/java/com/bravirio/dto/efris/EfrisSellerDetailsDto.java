package com.bravirio.dto.efris;

/**
 * Plain holder with public fields. Each field stays null until set, and nothing here checks that
 * the TIN or names are present.
 */
public class EfrisSellerDetailsDto {

    /** TIN of the seller */
    public String tin;

    /** NIN or BRN of the business */
    public String ninBrn;

    /** Full legal name */
    public String legalName;

    /** Trading / business name */
    public String businessName;

    /** Physical address of the business */
    public String address;

    /** Mobile phone */
    public String mobilePhone;

    /** Landline / office phone */
    public String linePhone;

    /** Seller email address */
    public String emailAddress;

    /** Source system reference */
    public String referenceNo;
}
