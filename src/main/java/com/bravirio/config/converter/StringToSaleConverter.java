package com.bravirio.config.converter;

import com.bravirio.entity.Sale;
import com.bravirio.repository.SaleRepository;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring {@link Converter} that turns a path-variable / query-param string (the
 * sale ID) into a {@link Sale} entity.
 * <p>
 * Registering this lets Spring inject the resolved {@link Sale} directly as a
 * controller method argument (e.g. {@code @PathVariable Sale sale}). A blank or
 * unknown ID resolves to {@code null}, which the caller can treat as "not found".
 */
@Component
public class StringToSaleConverter implements Converter<String, Sale> {

    private final SaleRepository saleRepository;

    public StringToSaleConverter(SaleRepository saleRepository) {
        this.saleRepository = saleRepository;
    }

    /**
     * Returns null for a blank or unknown ID; non-numeric text throws NumberFormatException
     * instead of returning null.
     */
    @Override
    public Sale convert(String source) {
        if (!StringUtils.hasText(source)) {
            return null;
        }
        return saleRepository.findById(Long.valueOf(source)).orElse(null);
    }
}
