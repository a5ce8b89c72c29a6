package com.bravirio.dto.efris;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One registered-goods record returned by EFRIS, in native EFRIS field names.
 *
 * <p>{@code @JsonIgnoreProperties} ignores any other attributes EFRIS returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EfrisGoodsRecordDto {

    /** EFRIS item/goods code. */
    public String goodsCode;

    /** Goods/item description. */
    public String goodsName;

    /** Commodity category code for this goods/service. */
    public String commodityCategoryCode;

    /** Commodity category name. */
    public String commodityCategoryName;

    /** Unit of measure code. */
    public String measureUnit;

    /**
     * Prices, rates and stock arrive as Strings and are not parsed here; they may be null or
     * empty.
     */
    public String unitPrice;

    /** Tax rate as string. */
    public String taxRate;

    public String haveExciseTax;

    public String exciseDutyCode;

    public String exciseDutyName;

    public String exciseRate;

    public String stick;

    public String pieceMeasureUnit;

    public String serviceMark;

    public String stock;
}
