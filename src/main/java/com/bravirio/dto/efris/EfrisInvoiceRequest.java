/*
 * Mutable holder for one invoice submission in four sections, built either with the four-argument
 * constructor or with the no-argument constructor followed by setters. Every field stores and
 * returns the reference it was given, so the sections stay shared with whoever built them. Unlike
 * the credit-note request, it has no original-invoice ID or summary block, and nothing here checks
 * that any section is set.
 */
package com.bravirio.dto.efris;

import java.util.List;

/**
 * Top-level EFRIS invoice request. Groups the four sections
 * (goods details, seller details, basic information, buyer details)
 * into one payload.
 */
public class EfrisInvoiceRequest {

    private List<EfrisInvoiceItemDto> goodsDetails;
    private EfrisSellerDetailsDto sellerDetails;
    private EfrisBasicInformationDto basicInformation;
    private EfrisBuyerDetailsDto buyerDetails;

    /**
     * Leaves all four sections null until the setters are called.
     */
    public EfrisInvoiceRequest() {
    }

    /**
     * Stores the four references as given, with no null checks and no copy of the goods list.
     */
    public EfrisInvoiceRequest(List<EfrisInvoiceItemDto> goodsDetails,
                               EfrisSellerDetailsDto sellerDetails,
                               EfrisBasicInformationDto basicInformation,
                               EfrisBuyerDetailsDto buyerDetails) {
        this.goodsDetails = goodsDetails;
        this.sellerDetails = sellerDetails;
        this.basicInformation = basicInformation;
        this.buyerDetails = buyerDetails;
    }

    /**
     * Returns the live list, so items added through it become part of this request.
     */
    public List<EfrisInvoiceItemDto> getGoodsDetails() {
        return goodsDetails;
    }

    public void setGoodsDetails(List<EfrisInvoiceItemDto> goodsDetails) {
        this.goodsDetails = goodsDetails;
    }

    public EfrisSellerDetailsDto getSellerDetails() {
        return sellerDetails;
    }

    public void setSellerDetails(EfrisSellerDetailsDto sellerDetails) {
        this.sellerDetails = sellerDetails;
    }

    public EfrisBasicInformationDto getBasicInformation() {
        return basicInformation;
    }

    public void setBasicInformation(EfrisBasicInformationDto basicInformation) {
        this.basicInformation = basicInformation;
    }

    public EfrisBuyerDetailsDto getBuyerDetails() {
        return buyerDetails;
    }

    public void setBuyerDetails(EfrisBuyerDetailsDto buyerDetails) {
        this.buyerDetails = buyerDetails;
    }
}
