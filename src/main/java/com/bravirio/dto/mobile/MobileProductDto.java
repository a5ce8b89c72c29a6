/*
 * Public-field product snapshot sent to the mobile device, combining selling price, tax rate and
 * current stock with unit and excise details. Fields stay null, or false for the booleans, unless
 * the sender fills them.
 */
package com.bravirio.dto.mobile;

import java.math.BigDecimal;

public class MobileProductDto {
    public String     code;
    public String     name;
    public String     icon;
    public BigDecimal sellingPrice;
    public String     taxRate;
    public BigDecimal currentStock;
    public String     goodsCategoryId;
    public String     unitCode;
    public boolean    isService;
    public boolean    exciseApplicable;
    public String     exciseCategoryId;
    public String     exciseCategoryName;
    public String     pieceMeasureUnit;
    public BigDecimal exciseRatePercent;
    public BigDecimal exciseRatePrice;
    public BigDecimal exciseStick;
}
