/*
 * Wraps product storage so each save is followed by an EFRIS product sync of the stored entity,
 * offers a manual resync by id, and generates unused numeric product codes.
 */
package com.bravirio.service;

import com.bravirio.entity.Product;
import com.bravirio.repository.ProductRepository;
import com.bravirio.service.efris.EfrisProductSyncService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProductService {

    private final ProductRepository productRepository;
    private final EfrisProductSyncService efrisProductSyncService;

    public ProductService(ProductRepository productRepository,
                          EfrisProductSyncService efrisProductSyncService) {
        this.productRepository = productRepository;
        this.efrisProductSyncService = efrisProductSyncService;
    }

    public List<Product> findAll() {
        return productRepository.findAll();
    }

    public Product findById(Long id) {
        return productRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + id));
    }

    /**
     * Syncs the entity returned by the repository, which carries the stored id; an exception from
     * the sync reaches the caller.
     */
    public Product save(Product product) {
        Product saved = productRepository.save(product);
        efrisProductSyncService.sync(saved);
        return saved;
    }

    /**
     * An unknown id throws IllegalArgumentException from findById before any sync starts.
     */
    public void resync(Long id) { efrisProductSyncService.sync(findById(id)); }

    /**
     * Generates a random, unused 10-digit numeric code for a new product.
     * Range: 2000000000 to 2999999998
     */
    public String generateCode() {
        long base = 2_000_000_000L;
        String code;
        do {
            // random offset added to the base
            long suffix = (long)(Math.random() * 999_999_999L);
            code = String.valueOf(base + suffix);
        } while (productRepository.existsByCode(code));
        return code;
    }
}
