package com.bravirio.dto.efris;

import java.util.List;

/**
 * Request body for registering a batch of products with EFRIS.
 */
public class EfrisRegisterProductRequest {

    /** Products to register in this call */
    private List<EfrisProductDto> products;

    /** Operation type code for this call */
    private String operationType;

    /**
     * Leaves both fields null until the setters are called.
     */
    public EfrisRegisterProductRequest() {}

    /**
     * Keeps the caller's list reference as given, so later changes to that list appear in this
     * request.
     */
    public EfrisRegisterProductRequest(List<EfrisProductDto> products, String operationType) {
        this.products      = products;
        this.operationType = operationType;
    }

    public List<EfrisProductDto> getProducts() { return products; }
    public void setProducts(List<EfrisProductDto> products) { this.products = products; }

    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
}
