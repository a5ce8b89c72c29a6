/*
 * Mutable holder for one credit-note submission, made up of a goods list, seller,
 * basic-information, buyer and credit-note-info sections, the original invoice ID and a summary.
 * It can be built with the no-argument constructor plus setters, or with the five-section
 * constructor followed by setOriInvoiceId and setSummary. Every getter returns the stored
 * reference, so changing a returned section or list changes this request. Nothing here checks that
 * sections are set, that the goods list is non-empty or that the values agree with one another.
 */
package com.bravirio.dto.efris;

import java.util.List;

/**
 * Top-level EFRIS credit-note request.
 */
public class EfrisCreditNoteRequest {

    private List<EfrisCreditNoteItemDto> goodsDetails;
    private EfrisSellerDetailsDto sellerDetails;
    private EfrisBasicInformationDto basicInformation;
    private EfrisCreditNoteBuyerDetailsDto buyerDetails;
    private EfrisCreditNoteInfoDto creditNoteInfo;
    /**
     * Held as a top-level String beside creditNoteInfo and set only through its setter.
     */
    private String oriInvoiceId;
    /**
     * Never derived from goodsDetails: itemCount and the amounts stay whatever the caller sets, so
     * they must be computed to match the goods list before sending.
     */
    private EfrisCreditNoteSummaryDto summary;

    /**
     * Leaves all seven fields null until setters fill them.
     */
    public EfrisCreditNoteRequest() {
    }

    /**
     * Stores the given references directly, so later changes to the goods list show up in this
     * request. Leaves oriInvoiceId and summary null; set them separately when they are needed.
     */
    public EfrisCreditNoteRequest(List<EfrisCreditNoteItemDto> goodsDetails,
                                  EfrisSellerDetailsDto sellerDetails,
                                  EfrisBasicInformationDto basicInformation,
                                  EfrisCreditNoteBuyerDetailsDto buyerDetails,
                                  EfrisCreditNoteInfoDto creditNoteInfo) {
        this.goodsDetails = goodsDetails;
        this.sellerDetails = sellerDetails;
        this.basicInformation = basicInformation;
        this.buyerDetails = buyerDetails;
        this.creditNoteInfo = creditNoteInfo;
    }

    /**
     * Returns the live list, so adding an item through it adds the item to this request.
     */
    public List<EfrisCreditNoteItemDto> getGoodsDetails() {
        return goodsDetails;
    }

    /**
     * Replaces the whole list reference. Items previously returned by the getter no longer belong
     * to this request.
     */
    public void setGoodsDetails(List<EfrisCreditNoteItemDto> goodsDetails) {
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

    public EfrisCreditNoteBuyerDetailsDto getBuyerDetails() {
        return buyerDetails;
    }

    public void setBuyerDetails(EfrisCreditNoteBuyerDetailsDto buyerDetails) {
        this.buyerDetails = buyerDetails;
    }

    public EfrisCreditNoteInfoDto getCreditNoteInfo() {
        return creditNoteInfo;
    }

    public void setCreditNoteInfo(EfrisCreditNoteInfoDto creditNoteInfo) {
        this.creditNoteInfo = creditNoteInfo;
    }

    public String getOriInvoiceId() {
        return oriInvoiceId;
    }

    public void setOriInvoiceId(String oriInvoiceId) {
        this.oriInvoiceId = oriInvoiceId;
    }

    public EfrisCreditNoteSummaryDto getSummary() {
        return summary;
    }

    public void setSummary(EfrisCreditNoteSummaryDto summary) {
        this.summary = summary;
    }
}
