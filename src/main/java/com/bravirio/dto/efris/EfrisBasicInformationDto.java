package com.bravirio.dto.efris;

/**
 * EFRIS basic information section. Mirrors the {@code basicInformation}
 * block of an EFRIS request.
 * Every field is a public String and may be null; the values are sent exactly as assigned.
 */
public class EfrisBasicInformationDto {

    public String invoiceKind;
    public String invoiceType;
    public String invoiceNumber;
    public String invoiceDate;
    public String currency;
    public String dataSource;
    public String invoiceIndustryCode;
    public String operator;
}
