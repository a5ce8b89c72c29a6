package com.bravirio.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Form login by username and PIN (the PIN is the password, stored as a BCrypt hash). Every page
 * but the login page needs a signed-in user; CSRF protection stays on, and pages that call the
 * JSON endpoints send the token from the layout's meta tags.
 */
@Configuration
public class SecurityConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Each BCrypt hash carries its own salt, so two users with the same PIN get different
        // stored hashes.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // "/error" is open so failures on signed-out requests render instead of redirecting to
        // login. The login form posts the secret as "pin". Passing true always sends users to "/"
        // after login, not to the page they first asked for.
        http
            .authorizeRequests(auth -> auth
                .antMatchers("/login", "/error").permitAll()
                .anyRequest().authenticated())
            .formLogin(form -> form
                .loginPage("/login")
                .usernameParameter("username")
                .passwordParameter("pin")
                .defaultSuccessUrl("/", true)
                .permitAll())
            .logout(logout -> logout
                .logoutUrl("/logout")
                .logoutSuccessUrl("/login?logout")
                .permitAll());
        return http.build();
    }
}
