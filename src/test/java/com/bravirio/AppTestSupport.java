package com.bravirio;

import com.bravirio.entity.BusinessProfile;
import com.bravirio.entity.Category;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.entity.Role;
import com.bravirio.entity.RoleName;
import com.bravirio.entity.TaxRate;
import com.bravirio.entity.User;
import com.bravirio.repository.BusinessProfileRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.RoleRepository;
import com.bravirio.repository.UnitRepository;
import com.bravirio.repository.UserRepository;
import com.bravirio.security.AppUserPrincipal;
import com.bravirio.service.PurchaseService;
import com.bravirio.service.StockService;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.autoconfigure.web.servlet.MockMvcBuilderCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.web.client.RestTemplate;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

/**
 * Base of the integration tests: the whole app on an in-memory database, MockMvc, and the app's
 * RestTemplate bound to a fresh MockRestServiceServer before each test, so every outside call
 * (EFRIS gateway, vendor portal) is one the test expects. Tests share one database, so each makes
 * its own rows with unique codes.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:bravirio-test;DB_CLOSE_DELAY=-1",
        "mobile.sync.interval-ms=3600000"
})
@AutoConfigureMockMvc
@Import(AppTestSupport.ServletPathConfig.class)
public abstract class AppTestSupport {

    /**
     * The interceptors match on the servlet path. A servlet container sets it to the whole path
     * (the dispatcher is mapped to "/") with no path info; MockMvc does the reverse. Every request
     * gets the container's form here.
     */
    @TestConfiguration
    static class ServletPathConfig {
        @Bean
        MockMvcBuilderCustomizer servletPathAsInTheContainer() {
            // This filter wraps every MockMvc request before the interceptors see it, so path
            // matching behaves the same as in the servlet container.
            return builder -> builder.addFilters((request, response, chain) ->
                    chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                        @Override
                        public String getServletPath() {
                            // Under MockMvc the context path is empty, so the request URI is the
                            // whole path that the container would report as the servlet path.
                            return getRequestURI();
                        }

                        @Override
                        public String getPathInfo() {
                            // Path info is null because the dispatcher is mapped to "/".
                            return null;
                        }
                    }, response));
        }
    }

    // No server listens here. Every request to this base is answered by the MockRestServiceServer
    // bound before each test.
    public static final String EFRIS = "http://efris.test";

    // The counter is static, so suffixes stay distinct across all test classes in the JVM. The
    // atomic increment keeps them distinct even if calls overlap.
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000);

    @Autowired protected MockMvc mvc;
    @Autowired protected RestTemplate restTemplate;
    @Autowired protected BusinessProfileRepository profileRepository;
    @Autowired protected ProductRepository productRepository;
    @Autowired protected UnitRepository unitRepository;
    @Autowired protected UserRepository userRepository;
    @Autowired protected RoleRepository roleRepository;
    @Autowired protected PasswordEncoder passwordEncoder;
    @Autowired protected PurchaseService purchaseService;
    @Autowired protected StockService stockService;

    protected MockRestServiceServer server;

    @BeforeEach
    void bindServer() {
        // A new server is bound for each test, so expectations never carry over between tests.
        // Expectations may be met in any order. A call with no matching expectation fails when it
        // is made.
        server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    /** A unique suffix for codes and names. */
    protected static String unique() {
        return String.valueOf(SEQ.incrementAndGet());
    }

    /** Business setup done, no TIN; EFRIS on at {@link #EFRIS} or off. */
    protected BusinessProfile profile(boolean efrisEnabled) {
        // Profile row 1 is shared by every test, so each field a test may change is reset here.
        // This stops licence state leaking from one test into the next.
        BusinessProfile p = profileRepository.findById(1L).orElseGet(BusinessProfile::new);
        p.setSetupComplete(true);
        p.setBusinessName("Test Shop");
        p.setTin(null);
        p.setEfrisEnabled(efrisEnabled);
        p.setEfrisApiBaseUrl(EFRIS);
        p.setLicenseLastSeenAt(null);
        p.setLicenseCheckedAt(null);
        p.setLicenseStatus(null);
        return profileRepository.save(p);
    }

    /** An active STANDARD-rated product in pieces with the given selling and cost price. */
    protected Product product(String name, String price, String cost) {
        Product p = new Product();
        p.setName(name);
        p.setCode("T" + unique());
        p.setSellingPrice(new BigDecimal(price));
        p.setCostPrice(new BigDecimal(cost));
        p.setTaxRate(TaxRate.STANDARD);
        // This requires a unit with EFRIS code PCE to be present in the database. Without it,
        // orElseThrow fails the test.
        p.setUnit(unitRepository.findFirstByEfrisUnitCode("PCE").orElseThrow());
        return productRepository.save(p);
    }

    protected Product serviceProduct(Category serviceCategory, String name, String price) {
        // The product is saved once inside product() and then saved again after the category is
        // set.
        Product p = product(name, price, "0");
        p.setCategory(serviceCategory);
        return productRepository.save(p);
    }

    /** Receives stock through the app's purchase path (EFRIS must be off or expected). */
    protected Purchase stockIn(Product product, String quantity, String unitCost) {
        Purchase purchase = new Purchase();
        PurchaseItem item = new PurchaseItem();
        item.setProduct(product);
        item.setQuantity(new BigDecimal(quantity));
        item.setUnitCost(new BigDecimal(unitCost));
        purchase.getItems().add(item);
        // Stock goes in through PurchaseService, the same path the app uses. When EFRIS is on,
        // this call reaches the gateway, so the test must set an expectation first.
        return purchaseService.save(purchase);
    }

    protected BigDecimal stock(Product product) {
        return stockService.currentStock(product);
    }

    /** A saved active user with that role and PIN 1234. */
    protected User newUser(RoleName roleName) {
        Role role = roleRepository.findByName(roleName).orElseThrow();
        User u = new User();
        u.setFullName(roleName + " " + unique());
        // unique() is called separately for the full name and the username, so the two suffixes
        // differ.
        u.setUsername(roleName.name().toLowerCase() + unique());
        u.setPinHash(passwordEncoder.encode("1234"));
        u.setRole(role);
        u.setActive(true);
        return userRepository.save(u);
    }

    protected RequestPostProcessor as(User u) {
        // The app's own principal type goes into the security context, so controllers receive an
        // AppUserPrincipal rather than a plain Spring user.
        return user(new AppUserPrincipal(u));
    }

    protected RequestPostProcessor admin() {
        // This relies on a user named "admin" already existing in the database.
        return as(userRepository.findByUsername("admin").orElseThrow());
    }
}
