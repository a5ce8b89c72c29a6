package com.bravirio.dto.efris;

/**
 * A single product/item as registered with EFRIS, kept separate from the
 * local {@code Product} entity.
 * All values, including prices and scaled values, are Strings and remain null when unset.
 */
public class EfrisProductDto {

    public String goodsName;
    public String goodsCode;
    public String measureUnit;
    public String unitPrice;
    public String currency;
    public String commodityCategoryId;
    public String haveExciseTax;
    public String description;
    public String stockPrewarning;
    public String pieceMeasureUnit;
    public String havePieceUnit;
    public String pieceUnitPrice;
    public String packageScaledValue;
    public String pieceScaledValue;
    public String exciseDutyCode;
}
