package com.bravirio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Main entry point for the Retail ERP & POS system.
 * <p>
 * @SpringBootApplication enables auto-configuration, component scanning,
 * and configuration class scanning for the entire application.
 */
@SpringBootApplication
@EnableScheduling
public class BraviRioApplication {

    public static void main(String[] args) {
        SpringApplication.run(BraviRioApplication.class, args);
    }
}
