/*
 * A small stand-in for the vendor client portal, used for local runs. It answers the calls made by
 * LicenseCheckService, AnnouncementService and MobileSyncService and keeps what it is sent in
 * memory: the seller profile, products and supplier names per TIN, and which phone records have
 * been acknowledged. The licence lookup always refuses; nothing here can make it answer valid.
 *
 * From the project folder (the classpath file is built once):
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp "$(cat target/classpath.txt)" stubs/VendorPortalStub.java 8082 "Announcement text" MOBILE-KEY stubs/pending-sample.json
 * Arguments: port (default 8082), announcement text (empty or absent = none), the mobile API key,
 * the JSON file of records recorded on phones: {"sales":[...],"stockIns":[...]}.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VendorPortalStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Thrown for a bad request; answered with the given HTTP status and {"error": message}. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** What a shop pushed last. */
    static class Shop {
        JsonNode profile, products, suppliers;
    }

    /** A record recorded on a phone, with its acknowledgement state. */
    static class PhoneRecord {
        final JsonNode body;
        boolean synced;
        String syncedRef, lastError;
        PhoneRecord(JsonNode body) { this.body = body; }
    }

    private static String announcement;
    private static String mobileKey;
    private static final Map<String, Shop> SHOPS = new ConcurrentHashMap<>();
    // Keyed "SALE:<id>" / "STOCK_IN:<id>", in file order.
    private static final Map<String, PhoneRecord> RECORDS = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].isBlank() ? Integer.parseInt(args[0]) : 8082;
        announcement = args.length > 1 && !args[1].isBlank() ? args[1].trim() : null;
        mobileKey = args.length > 2 ? args[2] : "";
        if (mobileKey.isBlank()) System.out.println("No mobile API key given: every sync call gets 401.");
        if (args.length > 3) loadRecords(new File(args[3]));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", VendorPortalStub::handle);
        server.start();
        System.out.println("Vendor portal stand-in on port " + port + ", "
                + RECORDS.size() + " phone record(s)");
    }

    /** Reads the phone records; each must have a numeric id, unique within its type. */
    private static void loadRecords(File file) throws IOException {
        JsonNode root = JSON.readTree(file);
        String[][] kinds = {{"sales", "SALE"}, {"stockIns", "STOCK_IN"}};
        for (String[] kind : kinds) {
            for (JsonNode rec : root.path(kind[0])) {
                if (!rec.path("id").canConvertToLong()) {
                    throw new IllegalArgumentException(kind[0] + ": every record needs a numeric id");
                }
                String key = kind[1] + ":" + rec.get("id").asLong();
                if (RECORDS.putIfAbsent(key, new PhoneRecord(rec)) != null) {
                    throw new IllegalArgumentException("duplicate record " + key);
                }
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
            if (answer == null) status = 204;
        } catch (Fail f) {
            status = f.status;
            answer = Map.of("error", f.getMessage());
        } catch (IOException e) {
            status = 400;
            answer = Map.of("error", "body is not valid JSON");
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] out = answer == null ? new byte[0] : JSON.writeValueAsBytes(answer);
        if (answer != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, answer == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(String method, String path, HttpExchange ex) throws IOException {
        switch (path) {
            case "/api/license/lookup":
                expect(method, "GET");
                return licenceLookup();
            case "/api/announcement":
                expect(method, "GET");
                ObjectNode a = JSON.createObjectNode().put("active", announcement != null);
                if (announcement != null) a.put("message", announcement);
                return a;
            default:
                break;
        }
        if (!path.startsWith("/api/sync/")) throw new Fail(404, "no such path: " + path);

        // Every sync call carries the shop's key and TIN.
        String sentKey = ex.getRequestHeaders().getFirst("X-Mobile-Api-Key");
        if (mobileKey.isBlank() || !mobileKey.equals(sentKey)) {
            throw new Fail(401, "missing or wrong X-Mobile-Api-Key");
        }
        String tin = query(ex, "tin");
        if (tin == null || tin.isBlank()) throw new Fail(400, "tin is required");
        Shop shop = SHOPS.computeIfAbsent(tin.trim(), t -> new Shop());

        switch (path) {
            case "/api/sync/profile": {
                expect(method, "POST");
                JsonNode body = body(ex);
                if (!body.isObject()) throw new Fail(400, "profile must be an object");
                shop.profile = body;
                System.out.println("  profile of " + tin + ": " + body.path("businessName").asText(""));
                return null;
            }
            case "/api/sync/products": {
                expect(method, "POST");
                JsonNode body = body(ex);
                if (!body.isArray()) throw new Fail(400, "products must be an array");
                for (JsonNode p : body) {
                    if (!p.path("code").isTextual() || p.get("code").asText().isBlank()) {
                        throw new Fail(400, "every product needs a code");
                    }
                }
                shop.products = body;
                System.out.println("  " + body.size() + " product(s) stored for " + tin);
                return null;
            }
            case "/api/sync/suppliers": {
                expect(method, "POST");
                JsonNode body = body(ex);
                if (!body.isArray()) throw new Fail(400, "suppliers must be an array of names");
                for (JsonNode n : body) {
                    if (!n.isTextual()) throw new Fail(400, "suppliers must be an array of names");
                }
                shop.suppliers = body;
                System.out.println("  " + body.size() + " supplier(s) stored for " + tin + ": " + body);
                return null;
            }
            case "/api/sync/pending": {
                expect(method, "GET");
                ObjectNode out = JSON.createObjectNode();
                ArrayNode sales = out.putArray("sales");
                ArrayNode stockIns = out.putArray("stockIns");
                synchronized (RECORDS) {
                    RECORDS.forEach((key, rec) -> {
                        if (!rec.synced) (key.startsWith("SALE:") ? sales : stockIns).add(rec.body);
                    });
                }
                return out;
            }
            case "/api/sync/ack":
                expect(method, "POST");
                acknowledge(body(ex));
                return null;
            case "/api/sync/all-invoices": {
                expect(method, "GET");
                ArrayNode all = JSON.createArrayNode();
                synchronized (RECORDS) {
                    RECORDS.forEach((key, rec) -> {
                        if (key.startsWith("SALE:")) all.add(rec.body);
                    });
                }
                return all;
            }
            default:
                throw new Fail(404, "no such path: " + path);
        }
    }

    /** The lookup has no valid answer: every TIN and machine is reported as not registered. */
    private static ObjectNode licenceLookup() {
        return JSON.createObjectNode()
                .put("valid", false)
                .put("status", "NOT_REGISTERED")
                .put("message", "This system is not registered with the vendor portal.");
    }

    /** SYNCED takes the record off pending; FAILED keeps it and records the message. */
    private static void acknowledge(JsonNode ack) {
        String type = ack.path("type").asText("");
        String status = ack.path("status").asText("");
        if (!type.equals("SALE") && !type.equals("STOCK_IN")) {
            throw new Fail(400, "type must be SALE or STOCK_IN");
        }
        if (!ack.path("id").canConvertToLong()) throw new Fail(400, "id must be a number");
        String key = type + ":" + ack.get("id").asLong();
        synchronized (RECORDS) {
            PhoneRecord rec = RECORDS.get(key);
            if (rec == null) throw new Fail(404, "unknown record " + key);
            if (status.equals("SYNCED")) {
                rec.synced = true;
                rec.syncedRef = ack.path("syncedRef").asText(null);
                rec.lastError = null;
                System.out.println("  " + key + " synced as " + rec.syncedRef);
            } else if (status.equals("FAILED")) {
                rec.lastError = ack.path("errorMessage").asText("(no message)");
                System.out.println("  " + key + " failed: " + rec.lastError);
            } else {
                throw new Fail(400, "status must be SYNCED or FAILED");
            }
        }
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) throw new Fail(405, "use " + wanted);
    }

    private static JsonNode body(HttpExchange ex) throws IOException {
        JsonNode node = JSON.readTree(ex.getRequestBody());
        if (node == null || node.isMissingNode()) throw new Fail(400, "body is empty");
        return node;
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
