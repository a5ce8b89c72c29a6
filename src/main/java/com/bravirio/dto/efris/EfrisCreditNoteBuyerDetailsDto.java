package com.bravirio.dto.efris;

/**
 * EFRIS buyer details section for a credit-note request. Mirrors the
 * {@code buyerDetails} block.
 * All fields are public nullable Strings with no defaults.
 */
public class EfrisCreditNoteBuyerDetailsDto {

    public String buyerTin;
    public String buyerName;
    public String buyerLegalName;
    public String buyerAddress;
    public String buyerType;
}
