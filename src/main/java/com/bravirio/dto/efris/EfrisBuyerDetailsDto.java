package com.bravirio.dto.efris;

/**
 * EFRIS buyer details section. Mirrors the {@code buyerDetails} block of an
 * EFRIS invoice request.
 */
public class EfrisBuyerDetailsDto {

    /**
     * Public mutable fields with no defaults; unset values stay null.
     */
    public String buyerTin;
    public String buyerLegalName;
    public String buyerType;
}
