package com.bravirio.service;

import com.bravirio.entity.Supplier;
import com.bravirio.repository.SupplierRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SupplierService {

    private final SupplierRepository supplierRepository;

    public SupplierService(SupplierRepository supplierRepository) {
        this.supplierRepository = supplierRepository;
    }

    /**
     * Suppliers that can be picked, sorted by name. Suppliers have no active flag, so this is
     * every supplier.
     */
    public List<Supplier> findActive() {
        return supplierRepository.findAllByOrderByNameAsc();
    }

    public Supplier save(Supplier supplier) {
        return supplierRepository.save(supplier);
    }

    /** The supplier with this name, ignoring case, created when there is none. */
    public Supplier findOrCreate(String name) {
        // Scans every supplier and compares the whole name, ignoring case but not surrounding
        // spaces. If names differ only in case, the first in name order wins.
        for (Supplier s : findActive()) {
            if (s.getName().equalsIgnoreCase(name)) return s;
        }
        Supplier created = new Supplier();
        created.setName(name);
        // A new supplier is saved at once, before the caller saves anything else.
        return save(created);
    }
}
