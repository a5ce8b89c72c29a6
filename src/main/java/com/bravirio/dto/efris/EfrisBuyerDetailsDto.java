package com.bravirio.dto.efris;

/**
 * EFRIS buyer details section. Mirrors the {@code buyerDetails} block of an
 * EFRIS invoice request.
 * Public mutable fields with no defaults; unset values stay null.
 */
public class EfrisBuyerDetailsDto {

    public String buyerTin;
    public String buyerLegalName;
    public String buyerType;
}
