package com.bravirio.dto.efris;

/**
 * A single line item on an EFRIS credit-note request (maps to {@code goodsDetails}).
 */
public class EfrisCreditNoteItemDto {

    public String item;                    // Product name
    public String itemCode;               // Product code
    public String unitOfMeasure;          // Unit of measure
    /**
     * Quantities and amounts are doubles here, unlike the string-typed invoice item, so binary
     * rounding applies to them.
     */
    public double qty;                    // Quantity
    public double unitPrice;              // Unit price
    public String taxRate;                // Tax rate (string)
    public String goodsCategoryId;        // EFRIS commodity category code
    public String orderNumber;
    public String deemedFlag;
    public String exciseFlag;
    public String categoryId;
    public String categoryName;
    public String exciseRate;
    public String exciseRule;
    public String stick;
    public String exciseCurrency;
    public String exciseUnit;
    public double exciseTax;
}
