/*
 * Plugs two request interceptors into Spring MVC, each built around the service it consults, and
 * maps the login URL straight to its view with no controller. Interceptors added without path
 * patterns apply to every handled request, and their preHandle methods run in the order they are
 * registered here.
 */
package com.bravirio.config;

import com.bravirio.service.LicenseCheckService;
import com.bravirio.service.RolePermissionService;
import com.bravirio.web.LicenseEnforcementInterceptor;
import com.bravirio.web.NavPermissionInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the licence and menu-permission interceptors for every request, and the login page.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    private final LicenseCheckService licenseCheckService;
    private final RolePermissionService rolePermissionService;

    public WebConfig(LicenseCheckService licenseCheckService, RolePermissionService rolePermissionService) {
        this.licenseCheckService = licenseCheckService;
        this.rolePermissionService = rolePermissionService;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registered first, so the licence check runs before the permission check; if its
        // preHandle stops the request, the permission interceptor is never reached for it.
        registry.addInterceptor(new LicenseEnforcementInterceptor(licenseCheckService));
        registry.addInterceptor(new NavPermissionInterceptor(rolePermissionService));
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // This is the page the form-login setup names as its login page, so removing the mapping
        // leaves that URL with no view.
        registry.addViewController("/login").setViewName("login");
    }
}
