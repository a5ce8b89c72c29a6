/*
 * Defines the shared RestTemplate bean for outbound HTTP calls.
 */
package com.bravirio.config;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Provides a preconfigured {@link RestTemplate} bean for outbound API calls.
 */
@Configuration
public class RestTemplateConfig {

    /**
     * A call that cannot connect within 5 seconds, or that waits more than 20 seconds for response
     * data, fails with an exception instead of blocking the calling thread.
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder
                .setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(20))
                .build();
    }
}
