package com.bravirio.dto.efris;

/**
 * Quantities and prices are kept as strings, so parsing and formatting happen wherever this object
 * is filled or read.
 */
public class EfrisStockInItemDto {

    /** EFRIS-assigned goods ID */
    public String commodityGoodsId;

    /** Product code used during registration */
    public String goodsCode;

    /** Unit of measure code */
    public String measureUnit;

    /** Quantity received into stock */
    public String quantity;

    /** Price per unit, as decimal string */
    public String unitPrice;

    /** Quantity lost */
    public String lossQuantity;

    /** Original quantity */
    public String originalQuantity;

    /** Goods ID of the fuel tank this load is for */
    public String fuelTankId;
}
