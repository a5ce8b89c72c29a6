package com.bravirio.dto.efris;

/**
 * Stock-in details within an EFRIS goods upload. All values are Strings, including flags and dates,
 * and remain null when unset.
 */
public class EfrisGoodsStockInDto {

    public String operationType;

    public String supplierTin;

    public String supplierName;

    public String adjustType;

    public String remarks;

    public String stockInDate;

    public String stockInType;

    public String productionBatchNo;

    public String productionDate;

    public String rollBackIfError;

    public String isCheckBatchNo;
}
