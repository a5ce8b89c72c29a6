/*
 * Back-office product pages under /products. The list is paged and sorted by name, with an
 * optional search term and the current stock for each product shown. New and edit forms share one
 * helper that loads the category, unit, tax-rate, icon and modifier-group choices. Saving
 * validates the bound product and reshows the form on errors. Otherwise it keeps the stored
 * modifier groups when editing, saves through ProductService and redirects to the list with a
 * flash message.
 */
package com.bravirio.web;

import com.bravirio.entity.Product;
import com.bravirio.entity.TaxRate;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.ModifierGroupRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.UnitRepository;
import com.bravirio.service.ProductService;
import com.bravirio.service.StockService;
import com.bravirio.util.PageUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/products")
public class ProductController {

    /**
     * Number of products on each list page.
     */
    private static final int PAGE_SIZE = 25;

    private final ProductService productService;
    private final ProductRepository productRepository;
    private final StockService stockService;
    private final CategoryRepository categoryRepository;
    private final UnitRepository unitRepository;
    private final ModifierGroupRepository modifierGroupRepository;

    public ProductController(ProductService productService,
                             ProductRepository productRepository,
                             StockService stockService,
                             CategoryRepository categoryRepository,
                             UnitRepository unitRepository,
                             ModifierGroupRepository modifierGroupRepository) {
        this.productService = productService;
        this.productRepository = productRepository;
        this.stockService = stockService;
        this.categoryRepository = categoryRepository;
        this.unitRepository = unitRepository;
        this.modifierGroupRepository = modifierGroupRepository;
    }

    @GetMapping
    public String list(@RequestParam(defaultValue = "") String q,
                       @RequestParam(defaultValue = "0") int page,
                       Model model) {
        // Only the trimmed term decides between findAll and search. The untrimmed q goes back to
        // the model so the search box shows exactly what was typed.
        String term = q.trim();
        // A negative page number is clamped to the first page; for example, page=-3 shows page 0.
        PageRequest pageable = PageRequest.of(Math.max(0, page), PAGE_SIZE, Sort.by("name").ascending());
        Page<Product> products = term.isEmpty()
                ? productRepository.findAll(pageable)
                : productRepository.search(term, pageable);

        // The LinkedHashMap keeps the page's row order. Stock is fetched once per product on the
        // page, so at most 25 lookups per request.
        Map<Long, BigDecimal> stockByProduct = new LinkedHashMap<>();
        for (Product p : products.getContent()) {
            stockByProduct.put(p.getId(), stockService.currentStock(p));
        }

        model.addAttribute("page", products);
        model.addAttribute("stockByProduct", stockByProduct);
        model.addAttribute("q", q);
        model.addAttribute("pageNums", PageUtils.pageNumbers(products));
        return "products/list";
    }

    @GetMapping("/new")
    public String newForm(Model model) {
        Product product = new Product();
        // The code is generated when the form opens. It is only stored if the form is later
        // submitted and saved.
        product.setCode(productService.generateCode());
        addFormAttributes(model, product);
        return "products/form";
    }

    @GetMapping("/{id}/edit")
    public String editForm(@PathVariable Long id, Model model) {
        addFormAttributes(model, productService.findById(id));
        return "products/form";
    }

    @PostMapping
    public String save(@Valid @ModelAttribute("product") Product product,
                       BindingResult bindingResult,
                       Model model,
                       RedirectAttributes redirectAttributes) {
        // The lookup lists are not part of the posted data, so they are loaded again before the
        // form is shown with its errors.
        if (bindingResult.hasErrors()) {
            addFormAttributes(model, product);
            return "products/form";
        }
        // When editing, keep the stored modifier groups instead of the ones bound from the form.
        if (product.getId() != null) {
            // If no stored row is found for the id, the groups bound from the form are left in
            // place.
            productRepository.findById(product.getId())
                    .ifPresent(existing -> product.setModifierGroups(existing.getModifierGroups()));
        }
        productService.save(product);
        // A message key, not text. The flash attribute lives through the redirect to the list.
        redirectAttributes.addFlashAttribute("savedMessage", "product.saved");
        return "redirect:/products";
    }

    private void addFormAttributes(Model model, Product product) {
        model.addAttribute("product", product);
        model.addAttribute("categories", categoryRepository.findAll());
        model.addAttribute("units", unitRepository.findAll());
        // Every TaxRate constant is offered as a choice.
        model.addAttribute("taxRates", TaxRate.values());
        // Fixed set of icons the form offers for a product.
        model.addAttribute("icons", new String[]{
                "📦", "🥤", "🍞", "🧼", "🔌", "👕", "✏️", "🧴", "🥫", "🍬", "🧃", "🛢️", "🧊", "🧹", "🔋"
        });
        // Modifier groups sorted by display order, then by name.
        model.addAttribute("allModifierGroups", modifierGroupRepository.findAllByOrderByDisplayOrderAscNameAsc());
    }
}
