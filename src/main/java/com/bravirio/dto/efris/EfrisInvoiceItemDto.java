package com.bravirio.dto.efris;

/**
 * A single purchased product line on an EFRIS invoice. Mirrors one
 * entry of the {@code goodsDetails} array of an EFRIS invoice request.
 */
public class EfrisInvoiceItemDto {

    /**
     * Every field, quantity and price included, is a String, so numeric formatting is up to the
     * caller.
     */
    public String itemName;                  // Product name
    public String itemCode;                  // Product code
    public String unit;                      // Unit of measure
    public String quantity;                  // Sale quantity
    public String unitPrice;                 // Unit price
    public String taxRate;                   // Tax rate (string)
    public String deemedFlag;
    public String discountFlag;
    public String goodsCategoryId;           // EFRIS category code
    public String exciseFlag;
    public String categoryId;
    public String categoryName;
    public String exciseRate;
    public String exciseRule;
    public String stick;
    public String pieceMeasureUnit;
    public String exciseCurrency;
    public String exciseUnit;
}
