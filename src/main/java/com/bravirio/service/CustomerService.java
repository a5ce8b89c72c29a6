package com.bravirio.service;

import com.bravirio.entity.Customer;
import com.bravirio.repository.CustomerRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomerService {

    /** Name of the default customer seeded by DataSeeder; the name is its only key. */
    public static final String WALK_IN_NAME = "Walk-in Customer";

    private final CustomerRepository customerRepository;

    public CustomerService(CustomerRepository customerRepository) {
        this.customerRepository = customerRepository;
    }

    /** Active customers, sorted by name. */
    public List<Customer> findActive() {
        return customerRepository.findByActiveTrueOrderByNameAsc();
    }

    /**
     * An unknown id is reported as IllegalArgumentException, as a bad request.
     */
    public Customer findById(Long id) {
        return customerRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + id));
    }

    /**
     * The seeded walk-in customer, found by name.
     */
    public Customer findWalkIn() {
        // Renaming the stored customer, beyond a change of case, makes this throw.
        return customerRepository.findByNameIgnoreCase(WALK_IN_NAME)
                .orElseThrow(() -> new IllegalStateException("Walk-in customer missing"));
    }

    /**
     * Use the returned instance; it carries the generated id.
     */
    public Customer save(Customer customer) {
        return customerRepository.save(customer);
    }
}
