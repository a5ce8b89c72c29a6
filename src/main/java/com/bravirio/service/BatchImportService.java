/*
 * Turns uploaded CSV files into products and stock-in purchases, and serves matching template
 * text. Both imports read the file through readRows and parseLine, take trimmed cells with col,
 * and convert them with amount, wholeNumber and taxRate, which report bad input as
 * IllegalArgumentException. Each import catches that exception per row, records it against the row
 * number and carries on. Products are saved row by row, while stock-in rows are first grouped into
 * purchases that are saved only after the whole file has been read.
 */
package com.bravirio.service;

import com.bravirio.dto.BatchImportResult;
import com.bravirio.entity.Category;
import com.bravirio.entity.Product;
import com.bravirio.entity.Purchase;
import com.bravirio.entity.PurchaseItem;
import com.bravirio.entity.TaxRate;
import com.bravirio.entity.Unit;
import com.bravirio.repository.CategoryRepository;
import com.bravirio.repository.ProductRepository;
import com.bravirio.repository.UnitRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * CSV templates and imports for products and stock-ins. Row numbers in errors count the header as
 * row 1. Products go through ProductService (so EFRIS registration follows) and stock-ins through
 * PurchaseService (so ledger rows and the EFRIS stock-in follow).
 */
@Service
public class BatchImportService {

    /**
     * Column order here is the index order importProducts reads with col, so moving or renaming a
     * column means changing those indexes too.
     */
    private static final String PRODUCTS_HEADER =
            "code,name,category,unit,cost_price,selling_price,tax_rate,reorder_level,efris_commodity_category_id,efris_commodity_name";
    private static final String STOCK_IN_HEADER =
            "product_code,quantity,unit_cost,supplier,purchase_date,notes";

    private final ProductService productService;
    private final ProductRepository productRepository;
    private final CategoryRepository categoryRepository;
    private final UnitRepository unitRepository;
    private final PurchaseService purchaseService;
    private final SupplierService supplierService;

    public BatchImportService(ProductService productService,
                              ProductRepository productRepository,
                              CategoryRepository categoryRepository,
                              UnitRepository unitRepository,
                              PurchaseService purchaseService,
                              SupplierService supplierService) {
        this.productService = productService;
        this.productRepository = productRepository;
        this.categoryRepository = categoryRepository;
        this.unitRepository = unitRepository;
        this.purchaseService = purchaseService;
        this.supplierService = supplierService;
    }

    /** Header plus one example row; a blank code gets a generated one. */
    public String productsTemplateCsv() {
        // The blank first cell shows that code is optional; the trailing empty cells leave the two
        // EFRIS fields unset.
        return PRODUCTS_HEADER + "\n"
                + ",Sugar 1kg,Food & Groceries,Kilogram,4000,5000,STANDARD,10,,\n";
    }

    /** Header plus one example row; rows with the same supplier and date make one stock-in. */
    public String stockInTemplateCsv() {
        return STOCK_IN_HEADER + "\n"
                + "2000000001,12,4000,Kampala Wholesalers," + LocalDate.now() + ",Weekly delivery\n";
    }

    /**
     * Counts a row as skipped when its code already exists, as created when saved, and as an error
     * when a check throws IllegalArgumentException.
     */
    public BatchImportResult importProducts(MultipartFile file) throws IOException {
        BatchImportResult result = new BatchImportResult("products");
        List<String[]> rows = readRows(file);
        for (int i = 0; i < rows.size(); i++) {
            int rowNo = i + 2;
            String[] r = rows.get(i);
            try {
                String code = col(r, 0);
                // Only a given code can clash; a blank code is replaced by a generated one below.
                if (!code.isEmpty() && productRepository.existsByCode(code)) {
                    result.incrementSkipped();
                    continue;
                }
                String name = col(r, 1);
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("name is required");
                }
                Product p = new Product();
                p.setCode(code.isEmpty() ? productService.generateCode() : code);
                p.setName(name);
                p.setCategory(findCategory(col(r, 2)));
                p.setUnit(findUnit(col(r, 3)));
                // An empty cost defaults to zero, but selling_price has no default, so an empty
                // cell there fails as an invalid selling_price.
                p.setCostPrice(col(r, 4).isEmpty() ? BigDecimal.ZERO : amount(col(r, 4), "cost_price"));
                p.setSellingPrice(amount(col(r, 5), "selling_price"));
                // Empty tax rate and reorder level are not set, so these fields keep what a new
                // Product starts with.
                if (!col(r, 6).isEmpty()) {
                    p.setTaxRate(taxRate(col(r, 6)));
                }
                if (!col(r, 7).isEmpty()) {
                    p.setReorderLevel(wholeNumber(col(r, 7), "reorder_level"));
                }
                p.setEfrisCommodityCategoryId(emptyToNull(col(r, 8)));
                p.setEfrisCommodityName(emptyToNull(col(r, 9)));
                productService.save(p);
                result.incrementCreated();
            } catch (IllegalArgumentException e) {
                result.addError(rowNo, e.getMessage());
            }
        }
        return result;
    }

    /**
     * An error row is left out while the good rows around it still go into their purchases;
     * created counts purchases, not rows.
     */
    public BatchImportResult importStockIn(MultipartFile file) throws IOException {
        BatchImportResult result = new BatchImportResult("stockin");
        Map<String, Purchase> purchases = new LinkedHashMap<>();
        List<String[]> rows = readRows(file);
        for (int i = 0; i < rows.size(); i++) {
            int rowNo = i + 2;
            String[] r = rows.get(i);
            try {
                Product product = productRepository.findByCode(col(r, 0))
                        .orElseThrow(() -> new IllegalArgumentException("unknown product code \"" + col(r, 0) + "\""));
                BigDecimal quantity = amount(col(r, 1), "quantity");
                // amount already rejects negatives; this also refuses zero, such as "0" or "0.00",
                // which amount lets through.
                if (quantity.signum() <= 0) {
                    throw new IllegalArgumentException("quantity must be greater than zero");
                }
                // An empty unit_cost takes the product's current cost price.
                BigDecimal unitCost = col(r, 2).isEmpty() ? product.getCostPrice() : amount(col(r, 2), "unit_cost");
                String supplierName = col(r, 3);
                LocalDate date;
                try {
                    date = col(r, 4).isEmpty() ? LocalDate.now() : LocalDate.parse(col(r, 4));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("invalid purchase_date \"" + col(r, 4) + "\" (use yyyy-MM-dd)");
                }

                // Rows with the same lower-cased supplier name and the same date share one
                // purchase: "Alpha" and "alpha" on one date give one stock-in, while the same
                // supplier on two dates gives two. Rows with an empty supplier form one group per
                // date.
                Purchase purchase = purchases.get(supplierName.toLowerCase() + "|" + date);
                if (purchase == null) {
                    purchase = new Purchase();
                    purchase.setPurchaseDate(date);
                    // The supplier is looked up or created only when its group first appears,
                    // using that row's spelling of the name.
                    purchase.setSupplier(supplierName.isEmpty() ? null : supplierService.findOrCreate(supplierName));
                    // Notes come from the first row of each group; notes on later rows of the same
                    // group are not used.
                    purchase.setNotes(emptyToNull(col(r, 5)));
                    purchases.put(supplierName.toLowerCase() + "|" + date, purchase);
                }
                PurchaseItem item = new PurchaseItem();
                item.setProduct(product);
                item.setQuantity(quantity);
                item.setUnitCost(unitCost);
                purchase.getItems().add(item);
            } catch (IllegalArgumentException e) {
                result.addError(rowNo, e.getMessage());
            }
        }
        // Purchases are saved only after every row is read, in the order their groups first
        // appeared, which the LinkedHashMap keeps.
        for (Purchase purchase : purchases.values()) {
            purchaseService.save(purchase);
            result.incrementCreated();
        }
        return result;
    }

    // --- Helpers -----------------------------------------------------------

    /** Data rows after the header; blank lines are left out. */
    private List<String[]> readRows(MultipartFile file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            // The first line is read and dropped as the header, whatever it contains.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    rows.add(parseLine(line));
                }
            }
        }
        return rows;
    }

    /** Splits one CSV line; double quotes may wrap a field that holds commas, "" is a quote. */
    private String[] parseLine(String line) {
        // For x,"Sugar, 1kg","say ""hi""" this yields x, then Sugar, 1kg, then say "hi". A quote
        // in the middle of an unquoted field also switches quoting on, and a trailing comma adds
        // an empty last field.
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote is one literal quote; i moves past the second so
                // it is not read again as the closing quote.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    private String col(String[] row, int index) {
        // Missing columns read as empty, so a row may stop after its last filled column.
        return index < row.length ? row[index].trim() : "";
    }

    private String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    private BigDecimal amount(String value, String column) {
        try {
            // Commas are stripped, so a quoted "4,000" reads as 4000. Zero passes here; callers
            // decide whether zero is allowed.
            BigDecimal number = new BigDecimal(value.replace(",", ""));
            if (number.signum() < 0) {
                throw new IllegalArgumentException(column + " must not be negative");
            }
            return number;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid " + column + " \"" + value + "\"");
        }
    }

    private int wholeNumber(String value, String column) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid " + column + " \"" + value + "\"");
        }
    }

    private TaxRate taxRate(String value) {
        try {
            // Matching ignores case, so standard reads as STANDARD.
            return TaxRate.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid tax_rate \"" + value + "\" (STANDARD, ZERO or EXEMPT)");
        }
    }

    private Category findCategory(String name) {
        // An empty category means none; a named one must already exist, because this import never
        // creates categories.
        if (name.isEmpty()) return null;
        return categoryRepository.findByNameIgnoreCase(name)
                .orElseThrow(() -> new IllegalArgumentException("unknown category \"" + name + "\""));
    }

    /** A unit is matched by its name or by its EFRIS unit code. */
    private Unit findUnit(String value) {
        if (value.isEmpty()) return null;
        // The name is tried first, so a unit whose name equals another unit's code wins; with no
        // name match, the first unit with that code is used.
        return unitRepository.findByNameIgnoreCase(value)
                .or(() -> unitRepository.findFirstByEfrisUnitCode(value))
                .orElseThrow(() -> new IllegalArgumentException("unknown unit \"" + value + "\""));
    }
}
