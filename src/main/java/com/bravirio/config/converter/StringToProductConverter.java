/*
 * Lets Spring bind a request string such as a path variable to a Product by loading it by numeric
 * ID. A blank or unknown ID gives null.
 */
package com.bravirio.config.converter;

import com.bravirio.entity.Product;
import com.bravirio.repository.ProductRepository;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/** Spring {@link Converter} that turns a path-variable string (the product ID) into a Product entity. */
@Component
public class StringToProductConverter implements Converter<String, Product> {

    private final ProductRepository productRepository;

    public StringToProductConverter(ProductRepository productRepository) {
        this.productRepository = productRepository;
    }

    @Override
    public Product convert(String source) {
        if (!StringUtils.hasText(source)) {
            return null;
        }
        // Long.valueOf accepts only a plain integer, so non-numeric text like "abc" or padded text
        // like " 5" throws NumberFormatException here instead of returning null.
        return productRepository.findById(Long.valueOf(source)).orElse(null);
    }
}
