/*
 * A small stand-in for the EFRIS gateway, used for local runs. It answers the calls made by
 * service/efris/EfrisApiClient and keeps everything in memory: registered goods with their
 * stock, the invoices it issued and the credit-note applications it received.
 *
 * From the project folder (the classpath file is built once):
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp "$(cat target/classpath.txt)" stubs/EfrisGatewayStub.java 8081 DEVICE-0001
 * Arguments: port (default 8081), device number stamped on issued invoices.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EfrisGatewayStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String REJECTED = "99";

    /** A malformed request; answered with HTTP 400 {"error": message}. */
    static class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    /** An issued invoice (type "1") or approved credit note (type "2"). */
    static class Invoice {
        /** The record answered by invoice-list-query. */
        ObjectNode row = JSON.createObjectNode();
        String invoiceId, qrCode, sellerNinBrn;
        BigDecimal gross = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        /** Quantity per item code and gross amount not yet taken back by credit notes. */
        Map<String, BigDecimal> openQty = new LinkedHashMap<>();
        BigDecimal openGross;

        String get(String field) {
            return text(row, field);
        }
    }

    private final String deviceNo;
    private final Map<String, ObjectNode> goods = new LinkedHashMap<>();
    private final Map<String, BigDecimal> stock = new LinkedHashMap<>();
    private final List<Invoice> invoices = new ArrayList<>();
    /** Credit-note applications as answered by credit-note-query (approveStatus 101 or 103). */
    private final List<ObjectNode> creditNotes = new ArrayList<>();
    private final Map<String, ObjectNode> taxpayers = new LinkedHashMap<>();
    private final long idBase = System.currentTimeMillis() * 1000;
    private long invoiceSeq;
    private long referenceSeq;

    EfrisGatewayStub(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        EfrisGatewayStub stub = new EfrisGatewayStub(args.length > 1 ? args[1] : "DEVICE-0001");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("EFRIS gateway stand-in on port " + port + ", device " + stub.deviceNo);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new BadRequest("Only POST is supported");
            JsonNode body;
            try {
                body = JSON.readTree(ex.getRequestBody());
            } catch (IOException e) {
                throw new BadRequest("Body is not valid JSON");
            }
            if (body == null || !body.isObject()) throw new BadRequest("Body must be a JSON object");
            answer = route(ex.getRequestURI().getPath(), body);
        } catch (BadRequest e) {
            status = 400;
            answer = obj("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = obj("error", "Stand-in failed: " + e);
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode route(String path, JsonNode body) throws IOException {
        switch (path) {
            case "/product": return wrap(registerGoods(body));
            case "/stock-in": return wrap(stockIn(body));
            case "/invoice": return wrap(issueInvoice(body));
            case "/credit-note": return wrap(applyCreditNote(body));
            case "/credit-note-query": return queryCreditNotes(body);
            case "/invoice-list-query": return queryInvoices(body);
            case "/goods-query": return queryGoods(body);
            case "/tin-query": return queryTin(body);
            default: throw new BadRequest("Unknown path " + path);
        }
    }

    // ---- /product: register (101) or modify (102) goods by goodsCode ----

    private ObjectNode registerGoods(JsonNode body) {
        String op = operation(body);
        JsonNode products = array(body, "products");
        ArrayNode lines = JSON.createArrayNode();
        boolean ok = true;
        for (JsonNode p : products) {
            String code = text(p, "goodsCode");
            String problem = null;
            if (code == null) problem = "goodsCode is required";
            else if ("101".equals(op) && goods.containsKey(code)) problem = "Goods code " + code + " is already registered";
            else if ("102".equals(op) && !goods.containsKey(code)) problem = "Goods code " + code + " is not registered";
            else if ("101".equals(op) && text(p, "goodsName") == null) problem = "goodsName is required for " + code;
            ok &= problem == null;
            lines.add(line(code, problem));
        }
        if (!ok) return state(REJECTED, "Goods were not saved", lines);
        for (JsonNode p : products) {
            String code = text(p, "goodsCode");
            ObjectNode g = goods.computeIfAbsent(code, c -> obj("goodsCode", c, "serviceMark", "102"));
            copy(p, "goodsName", g, "goodsName");
            copy(p, "serviceMark", g, "serviceMark");
            copy(p, "commodityCategoryId", g, "commodityCategoryCode");
            copy(p, "measureUnit", g, "measureUnit");
            copy(p, "unitPrice", g, "unitPrice");
            copy(p, "haveExciseTax", g, "haveExciseTax");
            copy(p, "exciseDutyCode", g, "exciseDutyCode");
            copy(p, "pieceMeasureUnit", g, "pieceMeasureUnit");
            stock.putIfAbsent(code, BigDecimal.ZERO);
        }
        return state("00", "SUCCESS", lines);
    }

    // ---- /stock-in: add (101) or take off (102) stock of registered goods ----

    private ObjectNode stockIn(JsonNode body) {
        String op = operation(object(body, "goodsStockIn"));
        Map<String, BigDecimal> after = new LinkedHashMap<>();
        ArrayNode lines = JSON.createArrayNode();
        boolean ok = true;
        for (JsonNode item : array(body, "goodsStockInItem")) {
            String code = text(item, "goodsCode");
            BigDecimal qty = number(item, "quantity");
            String problem = null;
            if (code == null || !goods.containsKey(code)) problem = "Goods code " + code + " is not registered";
            else if (qty == null || qty.signum() <= 0) problem = "Quantity for " + code + " must be a positive number";
            else {
                BigDecimal level = after.getOrDefault(code, stock.get(code));
                level = "101".equals(op) ? level.add(qty) : level.subtract(qty);
                if (level.signum() < 0) problem = "Stock of " + code + " would fall below zero";
                else after.put(code, level);
            }
            ok &= problem == null;
            lines.add(line(code, problem));
        }
        if (!ok) return state(REJECTED, "Stock was not changed", lines);
        stock.putAll(after);
        return state("00", "SUCCESS", lines);
    }

    // ---- /invoice: check lines, compute totals, issue numbers, lower stock ----

    private ObjectNode issueInvoice(JsonNode body) {
        JsonNode basic = object(body, "basicInformation");
        JsonNode seller = object(body, "sellerDetails");
        JsonNode buyer = body.path("buyerDetails");
        JsonNode items = array(body, "goodsDetails");

        // The same seller reference twice: answer with the invoice already issued for it.
        String referenceNo = text(seller, "referenceNo");
        for (Invoice inv : invoices) {
            if (referenceNo != null && referenceNo.equals(inv.get("referenceNo")) && "1".equals(inv.get("invoiceType"))) {
                ObjectNode content = JSON.createObjectNode();
                content.putArray("existInvoiceList").add(obj("invoiceNo", inv.get("invoiceNo"),
                        "antifakeCode", inv.get("antifakeCode"), "invoiceId", inv.invoiceId, "qrCode", inv.qrCode));
                return state("2253", "Seller reference " + referenceNo + " has already been issued", content);
            }
        }

        Invoice inv = new Invoice();
        ArrayNode lines = JSON.createArrayNode();
        boolean ok = true;
        for (JsonNode item : items) {
            String code = text(item, "itemCode");
            BigDecimal qty = number(item, "quantity");
            BigDecimal price = number(item, "unitPrice");
            String problem = null;
            if (code == null || !goods.containsKey(code)) problem = "Item code " + code + " is not registered";
            else if (qty == null || qty.signum() <= 0) problem = "Quantity for " + code + " must be a positive number";
            else if (price == null || price.signum() < 0) problem = "Unit price for " + code + " must be a number";
            else {
                addLine(inv, qty.multiply(price), text(item, "taxRate"));
                inv.openQty.merge(code, qty, BigDecimal::add);
            }
            ok &= problem == null;
            lines.add(line(code, problem));
        }
        if (!ok) return state(REJECTED, "Invoice was not issued", lines);

        for (JsonNode item : items) {
            String code = text(item, "itemCode");
            stock.merge(code, number(item, "quantity").negate(), BigDecimal::add);
            copy(item, "taxRate", goods.get(code), "taxRate");
        }
        inv.row.setAll(obj("invoiceType", "1", "isRefund", "0", "invoiceKind", text(basic, "invoiceKind"),
                "currency", text(basic, "currency"), "referenceNo", referenceNo,
                "buyerTin", text(buyer, "buyerTin"), "buyerLegalName", text(buyer, "buyerLegalName"),
                "sellerTin", text(seller, "tin"), "sellerLegalName", text(seller, "legalName")));
        inv.sellerNinBrn = text(seller, "ninBrn");
        inv.openGross = inv.gross;
        issue(inv);
        rememberTaxpayers(seller, buyer);

        ObjectNode content = JSON.createObjectNode();
        content.set("basicInformation", obj("invoiceNo", inv.get("invoiceNo"), "invoiceId", inv.invoiceId,
                "antifakeCode", inv.get("antifakeCode"), "issuedDate", inv.get("issuedDate"), "deviceNo", deviceNo));
        content.set("summary", obj("grossAmount", inv.get("grossAmount"), "netAmount", inv.get("netAmount"),
                "taxAmount", inv.get("taxAmount"), "qrCode", inv.qrCode));
        return state("00", "SUCCESS", content);
    }

    // ---- /credit-note: record the application, approve it when it fits the original ----

    private ObjectNode applyCreditNote(JsonNode body) {
        JsonNode info = object(body, "creditNoteInfo");
        JsonNode items = array(body, "goodsDetails");
        String oriId = text(body, "oriInvoiceId");
        String oriNo = text(info, "oriInvoiceNo");
        if (oriId == null && oriNo == null) throw new BadRequest("oriInvoiceId or creditNoteInfo.oriInvoiceNo is required");
        Invoice ori = null;
        for (Invoice inv : invoices) {
            if ("1".equals(inv.get("invoiceType")) && (oriId == null || oriId.equals(inv.invoiceId))
                    && (oriNo == null || oriNo.equals(inv.get("invoiceNo")))) {
                ori = inv;
            }
        }
        if (ori == null) {
            return state(REJECTED, "Original invoice " + (oriNo != null ? oriNo : oriId) + " was not found", null);
        }

        // Lines carry negative quantities; the note fits when no item returns more than is still
        // open on the original and the amount stays within what is left of its gross.
        Invoice note = new Invoice();
        Map<String, BigDecimal> returned = new LinkedHashMap<>();
        for (JsonNode item : items) {
            String code = text(item, "itemCode");
            BigDecimal qty = number(item, "qty");
            BigDecimal price = number(item, "unitPrice");
            if (code == null || qty == null || qty.signum() == 0 || price == null) {
                throw new BadRequest("Each goodsDetails line needs itemCode, a non-zero qty and unitPrice");
            }
            returned.merge(code, qty.abs(), BigDecimal::add);
            addLine(note, qty.abs().multiply(price).negate(), text(item, "taxRate"));
        }
        boolean fits = note.gross.negate().compareTo(ori.openGross) <= 0;
        for (Map.Entry<String, BigDecimal> e : returned.entrySet()) {
            fits &= e.getValue().compareTo(ori.openQty.getOrDefault(e.getKey(), BigDecimal.ZERO)) <= 0;
        }

        String referenceNo = String.valueOf(100000000000L + ++referenceSeq);
        ObjectNode cn = obj("referenceNo", referenceNo, "oriInvoiceNo", ori.get("invoiceNo"),
                "approveStatus", fits ? "101" : "103");
        if (fits) {
            for (Map.Entry<String, BigDecimal> e : returned.entrySet()) {
                ori.openQty.merge(e.getKey(), e.getValue().negate(), BigDecimal::add);
            }
            ori.openGross = ori.openGross.add(note.gross);
            ori.row.put("isRefund", "1");
            // The approved note is issued as an invoice of type 2 between the same parties.
            String sellerRef = text(body.path("sellerDetails"), "referenceNo");
            note.row.setAll(ori.row);
            note.row.setAll(obj("invoiceType", "2", "oriInvoiceNo", ori.get("invoiceNo"), "isRefund", "0",
                    "referenceNo", sellerRef != null ? sellerRef : text(info, "sellersReferenceNo")));
            note.sellerNinBrn = ori.sellerNinBrn;
            issue(note);
            cn.put("invoiceNo", note.get("invoiceNo"));
            rememberTaxpayers(body.path("sellerDetails"), body.path("buyerDetails"));
        }
        creditNotes.add(cn);
        return state("00", "SUCCESS", obj("referenceNo", referenceNo));
    }

    // ---- queries: plain answers, newest first ----

    private ObjectNode queryCreditNotes(JsonNode body) {
        List<JsonNode> found = new ArrayList<>();
        for (int i = creditNotes.size() - 1; i >= 0; i--) {
            ObjectNode cn = creditNotes.get(i);
            boolean wanted = true;
            for (String f : new String[] {"referenceNo", "oriInvoiceNo", "invoiceNo"}) {
                wanted &= matches(body, f, text(cn, f));
            }
            if (wanted) found.add(cn.deepCopy());
        }
        return state("00", "SUCCESS", page(found, body));
    }

    private ObjectNode queryInvoices(JsonNode body) {
        String start = date(body, "startDate");
        String end = date(body, "endDate");
        String seller = text(body, "sellerTinOrNin");
        List<JsonNode> found = new ArrayList<>();
        for (int i = invoices.size() - 1; i >= 0; i--) {
            Invoice inv = invoices.get(i);
            String day = inv.get("issuedDate").substring(0, 10);
            if ((start != null && day.compareTo(start) < 0) || (end != null && day.compareTo(end) > 0)) continue;
            if (seller != null && !seller.equals(inv.get("sellerTin")) && !seller.equals(inv.sellerNinBrn)) continue;
            boolean wanted = true;
            for (String f : new String[] {"invoiceNo", "buyerTin", "invoiceType", "invoiceKind"}) {
                wanted &= matches(body, f, inv.get(f));
            }
            if (wanted) found.add(inv.row.deepCopy());
        }
        return state("00", "SUCCESS", page(found, body));
    }

    private ObjectNode queryGoods(JsonNode body) {
        List<JsonNode> all = new ArrayList<>();
        for (ObjectNode g : goods.values()) {
            String level = stock.get(g.get("goodsCode").asText()).stripTrailingZeros().toPlainString();
            all.add(g.deepCopy().put("stock", level));
        }
        return state("00", "SUCCESS", page(all, body));
    }

    private ObjectNode queryTin(JsonNode body) {
        String tin = text(body, "tin");
        if (tin == null) throw new BadRequest("tin is required");
        ObjectNode taxpayer = taxpayers.get(tin);
        if (taxpayer == null) return obj("error", "No taxpayer found for TIN " + tin);
        return JSON.createObjectNode().set("taxpayer", taxpayer.deepCopy());
    }

    // ---- helpers ----

    /** Adds a VAT-inclusive line amount to the totals; "0.18" (or another numeric rate) carries tax. */
    private static void addLine(Invoice inv, BigDecimal amount, String taxRate) {
        BigDecimal rate = taxRate != null && taxRate.matches("\\d+(\\.\\d+)?") ? new BigDecimal(taxRate) : BigDecimal.ZERO;
        inv.gross = inv.gross.add(amount.setScale(2, RoundingMode.HALF_UP));
        inv.tax = inv.tax.add(amount.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP));
    }

    /** Stamps the next number, id, antifake code, QR text, issue time and totals, and keeps the invoice. */
    private void issue(Invoice inv) {
        long seq = ++invoiceSeq;
        String invoiceNo = String.format("32%012d", seq);
        String issued = LocalDateTime.now().format(TIME);
        String gross = money(inv.gross);
        String antifake = digits(invoiceNo + "|" + gross + "|" + deviceNo + "|" + issued, 20);
        inv.invoiceId = String.valueOf(idBase + seq);
        inv.qrCode = String.join("~", invoiceNo, antifake, deviceNo, String.valueOf(inv.get("sellerTin")),
                issued, gross, money(inv.tax));
        inv.row.setAll(obj("invoiceNo", invoiceNo, "antifakeCode", antifake, "deviceNo", deviceNo,
                "issuedDate", issued, "grossAmount", gross, "netAmount", money(inv.gross.subtract(inv.tax)),
                "taxAmount", money(inv.tax), "isInvalid", "0"));
        invoices.add(inv);
    }

    /** Keeps the latest details seen for the seller's and the buyer's TIN. */
    private void rememberTaxpayers(JsonNode seller, JsonNode buyer) {
        String sellerTin = text(seller, "tin");
        if (sellerTin != null) {
            ObjectNode t = taxpayers.computeIfAbsent(sellerTin, k -> obj("tin", k));
            for (String f : new String[] {"ninBrn", "legalName", "businessName", "address", "mobilePhone",
                    "linePhone", "emailAddress"}) {
                copy(seller, f, t, f);
            }
        }
        String buyerTin = text(buyer, "buyerTin");
        if (buyerTin != null) {
            ObjectNode t = taxpayers.computeIfAbsent(buyerTin, k -> obj("tin", k));
            copy(buyer, "buyerLegalName", t, "legalName");
            copy(buyer, "buyerName", t, "businessName");
            copy(buyer, "buyerAddress", t, "address");
        }
    }

    /** One page of records with its paging block. */
    private static ObjectNode page(List<JsonNode> all, JsonNode body) {
        int pageNo = positive(body, "pageNo", 1);
        int pageSize = positive(body, "pageSize", 10);
        ObjectNode content = JSON.createObjectNode();
        content.putObject("page").put("pageNo", pageNo)
                .put("pageCount", Math.max(1, (all.size() + pageSize - 1) / pageSize)).put("totalSize", all.size());
        ArrayNode records = content.putArray("records");
        for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) records.add(all.get(i));
        return content;
    }

    /** Wraps a result as the gateway does: {"data": "<JSON text>"}. */
    private static ObjectNode wrap(ObjectNode result) throws IOException {
        return obj("data", JSON.writeValueAsString(result));
    }

    private static ObjectNode state(String code, String message, JsonNode content) {
        ObjectNode result = JSON.createObjectNode();
        result.set("returnStateInfo", obj("returnCode", code, "returnMessage", message));
        if (content != null) result.set("content", content);
        return result;
    }

    /** Per-line outcome; a line with a problem is rejected with that message. */
    private static ObjectNode line(String code, String problem) {
        return obj("goodsCode", code, "returnCode", problem == null ? "00" : REJECTED,
                "returnMessage", problem == null ? "SUCCESS" : problem);
    }

    /** An object from name/value pairs, leaving out null values. */
    private static ObjectNode obj(String... pairs) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) node.put(pairs[i], pairs[i + 1]);
        }
        return node;
    }

    /** Trimmed text of a field (numbers as their text), or null when missing or blank. */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        if (v == null || v.isNull() || v.isContainerNode()) return null;
        String s = v.asText().trim();
        return s.isEmpty() ? null : s;
    }

    private static BigDecimal number(JsonNode node, String field) {
        String s = text(node, field);
        try {
            return s == null ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int positive(JsonNode body, String field, int def) {
        String s = text(body, field);
        try {
            int n = s == null ? def : Integer.parseInt(s);
            if (n > 0 && n <= 100000) return n;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new BadRequest(field + " must be a whole number from 1 to 100000");
    }

    private static String date(JsonNode body, String field) {
        String s = text(body, field);
        try {
            return s == null ? null : LocalDate.parse(s).toString();
        } catch (RuntimeException e) {
            throw new BadRequest(field + " must be a date like 2024-03-05");
        }
    }

    private static String operation(JsonNode node) {
        String op = text(node, "operationType");
        if (!"101".equals(op) && !"102".equals(op)) throw new BadRequest("operationType must be 101 or 102");
        return op;
    }

    private static JsonNode object(JsonNode body, String field) {
        JsonNode v = body.get(field);
        if (v == null || !v.isObject()) throw new BadRequest(field + " must be an object");
        return v;
    }

    private static JsonNode array(JsonNode body, String field) {
        JsonNode v = body.get(field);
        if (v == null || !v.isArray() || v.size() == 0) throw new BadRequest(field + " must be a non-empty array");
        return v;
    }

    private static boolean matches(JsonNode body, String field, String value) {
        String wanted = text(body, field);
        return wanted == null || wanted.equals(value);
    }

    private static void copy(JsonNode from, String field, ObjectNode to, String as) {
        String v = text(from, field);
        if (v != null) to.put(as, v);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A fixed-length run of digits derived from the given text. */
    private static String digits(String source, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, hash).toString().substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
