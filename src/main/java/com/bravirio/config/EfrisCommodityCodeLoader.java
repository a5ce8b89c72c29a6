/*
 * At startup, reads a bundled UTF-8 CSV of commodity codes line by line and stores each code the
 * table does not yet hold, then logs how many were added. It runs as a command-line runner once
 * the application context is up, at position 5 among ordered runners. Each line is looked up by
 * trimmed code before it is saved, so rerunning over the same file adds nothing for codes already
 * stored.
 */
package com.bravirio.config;

import com.bravirio.entity.EfrisCommodityCode;
import com.bravirio.repository.EfrisCommodityCodeRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Loads the EFRIS commodity codes shipped in {@code data/efris-commodity-codes.csv} (code, name,
 * class name) for the product form's type-ahead. A code already in the table is skipped, so the
 * file can be loaded on every start.
 */
@Component
@Order(5)
public class EfrisCommodityCodeLoader implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(EfrisCommodityCodeLoader.class);

    private final EfrisCommodityCodeRepository repository;

    public EfrisCommodityCodeLoader(EfrisCommodityCodeRepository repository) {
        this.repository = repository;
    }

    @Override
    public void run(String... args) throws Exception {
        int added = 0;
        ClassPathResource file = new ClassPathResource("data/efris-commodity-codes.csv");
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            // The first line is read and dropped as the header; for an empty file the loop's next
            // readLine also returns null and nothing is added.
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further commas inside the third field, so
                // "123,Rice,Cereals, grains" gives the class name "Cereals, grains"; a comma
                // inside the name would still shift the fields.
                String[] parts = line.split(",", 3);
                // Lines with fewer than three fields, such as a blank line that splits to one
                // part, are skipped without an error.
                if (parts.length < 3 || repository.findByCommodityCode(parts[0].trim()) != null) {
                    continue;
                }
                EfrisCommodityCode code = new EfrisCommodityCode();
                code.setCommodityCode(parts[0].trim());
                code.setCommodityName(parts[1].trim());
                code.setClassName(parts[2].trim());
                repository.save(code);
                added++;
            }
        }
        // Nothing is logged when every code was already present, so a routine restart stays quiet.
        if (added > 0) {
            log.info("Loaded {} EFRIS commodity codes.", added);
        }
    }
}
