/*
 * Lets Spring bind a request string, such as a path variable, to a Supplier by loading it by
 * numeric ID. An ID that is blank or not in the table becomes null.
 */
package com.bravirio.config.converter;

import com.bravirio.entity.Supplier;
import com.bravirio.repository.SupplierRepository;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/** Spring {@link Converter} that turns a path-variable string (the supplier ID) into a Supplier entity. */
@Component
public class StringToSupplierConverter implements Converter<String, Supplier> {

    private final SupplierRepository supplierRepository;

    public StringToSupplierConverter(SupplierRepository supplierRepository) {
        this.supplierRepository = supplierRepository;
    }

    @Override
    public Supplier convert(String source) {
        if (!StringUtils.hasText(source)) {
            return null;
        }
        // hasText lets " 7" through, but Long.valueOf rejects the spaces and throws
        // NumberFormatException, as it does for "abc". Only a plain integer reaches the repository
        // lookup.
        return supplierRepository.findById(Long.valueOf(source)).orElse(null);
    }
}
