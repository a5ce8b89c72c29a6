/*
 * Posts JSON requests to an EFRIS gateway over HTTP and turns its answers into result objects.
 * Each public method builds its URL from the given base URL, with one trailing slash removed. It
 * sends a JSON body and, when business profile 1 has a non-blank TIN, an X-Efris-Tin header. The
 * five submission methods share post and interpretResponse, which read the URA return code from a
 * JSON string held under data. The goods and invoice-list queries read returnStateInfo and content
 * at the top level themselves, and the TIN lookup hands back the raw map. Errors raised while
 * calling or parsing are caught and returned as failure values instead of thrown.
 */
package com.bravirio.service.efris;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.dto.efris.EfrisCallResult;
import com.bravirio.dto.efris.EfrisCreditNoteQueryRequest;
import com.bravirio.dto.efris.EfrisCreditNoteRequest;
import com.bravirio.dto.efris.EfrisGoodsQueryRequest;
import com.bravirio.dto.efris.EfrisGoodsQueryResult;
import com.bravirio.dto.efris.EfrisGoodsRecordDto;
import com.bravirio.dto.efris.EfrisInvoiceRequest;
import com.bravirio.dto.efris.EfrisRegisterProductRequest;
import com.bravirio.dto.efris.EfrisStockInRequest;
import com.bravirio.dto.efris.UraInvoiceQueryResult;
import com.bravirio.dto.efris.UraInvoiceRow;
import com.bravirio.entity.BusinessProfile;
import com.bravirio.repository.BusinessProfileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the efris-cypress-api gateway. An explicit {@code error} field in
 * the response or a non-2xx status is treated as a failure; otherwise the URA
 * return code nested in the gateway's {@code data} string decides the outcome.
 */
@Component
public class EfrisApiClient {

    private static final Logger log = LoggerFactory.getLogger(EfrisApiClient.class);

    /**
     * Performs every HTTP post in this class; the response type passed to each call decides how
     * the body is bound (typed map, raw Map or String).
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    /**
     * Read on every request, only to fetch the TIN of the profile with id 1 for the X-Efris-Tin
     * header.
     */
    private final BusinessProfileRepository profileRepository;

    public EfrisApiClient(RestTemplate restTemplate, ObjectMapper objectMapper,
                          BusinessProfileRepository profileRepository) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.profileRepository = profileRepository;
    }

    /** Registers a product with EFRIS (POST {@code /product}). */
    public EfrisCallResult registerProduct(String baseUrl, EfrisRegisterProductRequest request) {
        // The URL is built outside post's try block, so a null baseUrl throws here instead of
        // coming back as a failure result.
        return post(stripTrailingSlash(baseUrl) + "/product", request);
    }

    /** Reports a stock-in for a product (POST {@code /stock-in}). */
    public EfrisCallResult stockIn(String baseUrl, EfrisStockInRequest request) {
        return post(stripTrailingSlash(baseUrl) + "/stock-in", request);
    }

    /** Uploads an invoice to EFRIS (POST {@code /invoice}). */
    public EfrisCallResult sendInvoice(String baseUrl, EfrisInvoiceRequest request) {
        return post(stripTrailingSlash(baseUrl) + "/invoice", request);
    }

    /** Submits a T110 credit note (POST {@code /credit-note}). */
    public EfrisCallResult sendCreditNote(String baseUrl, EfrisCreditNoteRequest request) {
        // The request is logged as JSON before it is sent; if it cannot be serialized, only a
        // warning is logged and the submission still goes ahead.
        try {
            log.info("T110 credit-note request JSON: {}", objectMapper.writeValueAsString(request));
        } catch (Exception e) {
            log.warn("Could not serialize T110 request for logging", e);
        }
        return post(stripTrailingSlash(baseUrl) + "/credit-note", request);
    }

    /** Queries credit notes (POST {@code /credit-note-query}). */
    public EfrisCallResult queryCreditNotes(String baseUrl, EfrisCreditNoteQueryRequest request) {
        return post(stripTrailingSlash(baseUrl) + "/credit-note-query", request);
    }

    /**
     * Calls T124 (tin-query) to look up a taxpayer's registration details.
     *
     * <p>Returns the gateway's response map, or a map with an {@code error} key on any failure.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> lookupTin(String baseUrl, String tin) {
        // Built before the try, so a null baseUrl throws instead of producing an error map.
        String url = stripTrailingSlash(baseUrl) + "/tin-query";
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String ownTin = getOwnTin();
            // With no TIN on profile 1 the header is left off and the request is sent without it.
            if (ownTin != null) headers.set("X-Efris-Tin", ownTin);

            Map<String, String> body = new LinkedHashMap<>();
            body.put("tin", tin);
            // The body always carries both keys, in insertion order, with ninBrn sent as an empty
            // string.
            body.put("ninBrn", "");

            // Bound to a raw Map, so the unchecked cast assumes string keys, which holds for a
            // JSON object body.
            Map<String, Object> response = (Map<String, Object>) restTemplate.postForObject(url,
                    new HttpEntity<>(body, headers), Map.class);
            // A missing body becomes a one-entry error map; singletonMap is immutable, so callers
            // cannot add keys to it.
            return response != null ? response : Collections.singletonMap("error", "Empty response from EFRIS");
        } catch (ResourceAccessException e) {
            log.warn("EFRIS API unreachable at {}: {}", url, e.getMessage());
            return Collections.singletonMap("error", "Cannot reach EFRIS API - is efris-cypress-api running?");
        } catch (Exception e) {
            // The returned error value is the exception message, which can be null.
            log.error("Unexpected error calling T124 at {}", url, e);
            return Collections.singletonMap("error", e.getMessage());
        }
    }

    /**
     * Queries goods/service records from EFRIS (POST {@code /goods-query}).
     *
     * <p>Unlike {@link #post}, this reads the response's {@code content.records}
     * array and paging info and maps each record to an {@link EfrisGoodsRecordDto}.
     */
    public EfrisGoodsQueryResult queryGoods(String baseUrl, EfrisGoodsQueryRequest request) {
        String url = stripTrailingSlash(baseUrl) + "/goods-query";
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String ownTin = getOwnTin();
            if (ownTin != null) {
                headers.set("X-Efris-Tin", ownTin);
            }
            // Read as a plain String so the tree can be inspected directly; unlike post, this
            // endpoint's returnStateInfo is expected at the top level, not inside a data string.
            String responseBody = restTemplate.postForObject(url, new HttpEntity<>(request, headers), String.class);
            if (responseBody == null || responseBody.isEmpty()) {
                return EfrisGoodsQueryResult.failure("EFRIS API returned an empty response");
            }
            JsonNode root = objectMapper.readTree(responseBody);
            // A gateway error field takes precedence over any return code in the same body.
            if (root.has("error")) {
                return EfrisGoodsQueryResult.failure(root.path("error").asText());
            }
            JsonNode returnState = root.get("returnStateInfo");
            // A missing returnStateInfo gives an empty code, which is not "00", so the answer
            // counts as rejected with the message "EFRIS rejected the query (code ): ".
            String returnCode = returnState != null ? returnState.path("returnCode").asText("") : "";
            if (!"00".equals(returnCode)) {
                String returnMessage = returnState != null ? returnState.path("returnMessage").asText("") : "";
                return EfrisGoodsQueryResult.failure(
                        "EFRIS rejected the query (code " + returnCode + "): " + returnMessage);
            }
            JsonNode content = root.get("content");
            JsonNode page = content != null ? content.path("page") : null;
            // path returns a missing node for absent fields, whose asInt yields the default; with
            // no page info the result reports page 1 of 1 with a total of 0.
            int pageNo = page != null ? page.path("pageNo").asInt(1) : 1;
            int pageCount = page != null ? page.path("pageCount").asInt(1) : 1;
            int totalSize = page != null ? page.path("totalSize").asInt(0) : 0;

            List<EfrisGoodsRecordDto> records = new ArrayList<>();
            JsonNode recordsNode = content != null ? content.path("records") : null;
            if (recordsNode != null && recordsNode.isArray()) {
                for (JsonNode rec : recordsNode) {
                    // A record that cannot be mapped to the DTO throws, so the whole query fails
                    // through the generic catch instead of skipping that record.
                    records.add(objectMapper.treeToValue(rec, EfrisGoodsRecordDto.class));
                }
            }
            return EfrisGoodsQueryResult.success(records, pageNo, pageCount, totalSize);
        } catch (HttpStatusCodeException e) {
            String message = extractErrorMessage(e.getResponseBodyAsString());
            log.warn("EFRIS call to {} failed with HTTP {}: {}", url, e.getStatusCode(), message);
            return EfrisGoodsQueryResult.failure(message);
        } catch (ResourceAccessException e) {
            log.warn("EFRIS API unreachable at {}: {}", url, e.getMessage());
            return EfrisGoodsQueryResult.failure(
                    "Cannot reach EFRIS API at " + url + " - is efris-cypress-api running?");
        } catch (Exception e) {
            log.error("Unexpected error calling EFRIS API at {}", url, e);
            return EfrisGoodsQueryResult.failure(e.getMessage());
        }
    }

    /**
     * Calls T106 (invoice-list-query) on the Cypress gateway to pull the invoices
     * URA holds matching the given criteria.
     */
    public UraInvoiceQueryResult queryUraInvoices(String baseUrl, Map<String, String> params) {
        String url = stripTrailingSlash(baseUrl) + "/invoice-list-query";
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String ownTin = getOwnTin();
            if (ownTin != null) headers.set("X-Efris-Tin", ownTin);

            // The caller's params map is sent unchanged as the JSON object body.
            String responseBody = restTemplate.postForObject(url, new HttpEntity<>(params, headers), String.class);
            if (responseBody == null || responseBody.isEmpty()) {
                return UraInvoiceQueryResult.failure("EFRIS API returned an empty response");
            }
            JsonNode root = objectMapper.readTree(responseBody);
            if (root.has("error")) {
                return UraInvoiceQueryResult.failure(root.path("error").asText());
            }
            JsonNode rsi = root.get("returnStateInfo");
            String code = rsi != null ? rsi.path("returnCode").asText("") : "";
            if (!"00".equals(code)) {
                String msg = rsi != null ? rsi.path("returnMessage").asText("") : "";
                return UraInvoiceQueryResult.failure("URA rejected query (code " + code + "): " + msg);
            }
            JsonNode content = root.get("content");
            JsonNode pageMeta = content != null ? content.path("page") : null;
            int pageNo    = pageMeta != null ? pageMeta.path("pageNo").asInt(1) : 1;
            int pageCount = pageMeta != null ? pageMeta.path("pageCount").asInt(1) : 1;
            int totalSize = pageMeta != null ? pageMeta.path("totalSize").asInt(0) : 0;

            // Records may arrive under "select" or under "records"; accept both.
            List<UraInvoiceRow> rows = new ArrayList<>();
            // path never returns null, only a missing node, hence the isMissingNode test; if
            // "select" is present but is not an array (for example JSON null), "records" is not
            // tried and no rows are returned.
            JsonNode records = content != null ? content.path("select") : null;
            if (records == null || records.isMissingNode()) {
                records = content != null ? content.path("records") : null;
            }
            if (records != null && records.isArray()) {
                for (JsonNode rec : records) {
                    UraInvoiceRow row = new UraInvoiceRow();
                    // asText(null) gives null for absent or JSON-null fields, and numbers come
                    // back as text, so a grossAmount of 1180 becomes "1180".
                    row.invoiceNo        = rec.path("invoiceNo").asText(null);
                    row.oriInvoiceNo     = rec.path("oriInvoiceNo").asText(null);
                    row.deviceNo         = rec.path("deviceNo").asText(null);
                    row.invoiceType      = rec.path("invoiceType").asText(null);
                    row.invoiceKind      = rec.path("invoiceKind").asText(null);
                    // issuedDate is preferred; invoiceDate is used only when issuedDate is absent
                    // or null.
                    row.invoiceDate      = rec.path("issuedDate").asText(rec.path("invoiceDate").asText(null));
                    row.buyerTin         = rec.path("buyerTin").asText(null);
                    // Falls back to buyerName when buyerLegalName is absent or null.
                    row.buyerLegalName   = rec.path("buyerLegalName").asText(rec.path("buyerName").asText(null));
                    row.sellerTin        = rec.path("sellerTin").asText(null);
                    row.sellerLegalName  = rec.path("sellerLegalName").asText(null);
                    row.grossAmount      = rec.path("grossAmount").asText(null);
                    row.netAmount        = rec.path("netAmount").asText(null);
                    row.taxAmount        = rec.path("taxAmount").asText(null);
                    row.currency         = rec.path("currency").asText(null);
                    row.isInvalid        = rec.path("isInvalid").asText(null);
                    row.isRefund         = rec.path("isRefund").asText(null);
                    row.referenceNo      = rec.path("referenceNo").asText(null);
                    row.branchName       = rec.path("branchName").asText(null);
                    row.antifakeCode     = rec.path("antifakeCode").asText(null);
                    rows.add(row);
                }
            }
            return UraInvoiceQueryResult.success(rows, pageNo, pageCount, totalSize);
        } catch (HttpStatusCodeException e) {
            String message = extractErrorMessage(e.getResponseBodyAsString());
            log.warn("EFRIS T106 call to {} failed with HTTP {}: {}", url, e.getStatusCode(), message);
            return UraInvoiceQueryResult.failure(message);
        } catch (ResourceAccessException e) {
            log.warn("EFRIS API unreachable at {}: {}", url, e.getMessage());
            return UraInvoiceQueryResult.failure("Cannot reach EFRIS API — is efris-cypress-api running?");
        } catch (Exception e) {
            log.error("Unexpected error calling T106 at {}", url, e);
            return UraInvoiceQueryResult.failure(e.getMessage());
        }
    }

    /**
     * Shared by every submission method; any JSON object body is accepted because the response is
     * bound to a map and judged afterwards by interpretResponse.
     */
    private EfrisCallResult post(String url, Object body) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String ownTin = getOwnTin();
            if (ownTin != null) {
                headers.set("X-Efris-Tin", ownTin);
            }
            GatewayEnvelope response = restTemplate.postForObject(
                    url, new HttpEntity<>(body, headers), GatewayEnvelope.class);
            // interpretResponse throws when data holds text that is not valid JSON; the generic
            // catch below turns that into a failure carrying the parser's message.
            return interpretResponse(url, response);
        } catch (HttpStatusCodeException e) {
            // Error bodies are expected to look like {"error":"..."}; otherwise the raw body is used.
            String message = extractErrorMessage(e.getResponseBodyAsString());
            log.warn("EFRIS call to {} failed with HTTP {}: {}", url, e.getStatusCode(), message);
            return EfrisCallResult.failure(message);
        } catch (ResourceAccessException e) {
            log.warn("EFRIS API unreachable at {}: {}", url, e.getMessage());
            return EfrisCallResult.failure("Cannot reach EFRIS API at " + url + " - is efris-cypress-api running?");
        } catch (Exception e) {
            log.error("Unexpected error calling EFRIS API at {}", url, e);
            return EfrisCallResult.failure(e.getMessage());
        }
    }

    private EfrisCallResult interpretResponse(String url, GatewayEnvelope response) throws JsonProcessingException {
        // A null envelope means the gateway answered with no body.
        if (response == null) {
            log.warn("EFRIS call to {} returned an empty response", url);
            return EfrisCallResult.failure("EFRIS API returned an empty response");
        }
        // Presence of the key decides the outcome, so an error value of JSON null still fails,
        // with the message "null".
        if (response.containsKey("error")) {
            String message = String.valueOf(response.get("error"));
            log.warn("EFRIS call to {} returned an error: {}", url, message);
            return EfrisCallResult.failure(message);
        }
        // The URA return code/message lives inside the envelope's "data" JSON string.
        // A rejection that carries content.existInvoiceList means the invoice was already
        // issued; that case is treated as a success using the existing invoice's identifiers.
        String responseBody = objectMapper.writeValueAsString(response);
        // responseBody is the envelope written back to JSON; it is stored in every success result
        // and logged on rejection. A data entry that is absent, not a string or empty, or a data
        // string with no returnStateInfo, skips to the plain success at the end, with no invoice
        // identifiers.
        Object data = response.get("data");
        if (data instanceof String && !((String) data).isEmpty()) {
            JsonNode dataNode = objectMapper.readTree((String) data);
            JsonNode returnState = dataNode.get("returnStateInfo");
            if (returnState != null) {
                String returnCode = returnState.path("returnCode").asText("");
                String returnMessage = returnState.path("returnMessage").asText("");
                if (!"00".equals(returnCode)) {
                    JsonNode content = dataNode.get("content");
                    JsonNode existInvoice = content != null ? content.path("existInvoiceList") : null;
                    if (existInvoice != null && existInvoice.isArray() && existInvoice.size() > 0) {
                        log.info("EFRIS call to {} - invoice already issued (code {}): {}",
                                url, returnCode, returnMessage);
                        // The array is ordered invoiceNo, antifakeCode, qrCode, invoiceId, but the
                        // success call takes referenceNo before invoiceId, hence f[3] comes last.
                        String[] f = extractInvoiceFields(content);
                        return EfrisCallResult.success(responseBody, f[0], f[1], f[2],
                                extractReferenceNo(content), f[3]);
                    }
                    log.warn("EFRIS call to {} was rejected by URA: returnCode={}, returnMessage={}, response={}",
                            url, returnCode, returnMessage, responseBody);
                    String message = "EFRIS rejected the submission (code " + returnCode + "): " + returnMessage;
                    // Item details are only found when content is an array or a string holding
                    // one; for items [{"returnCode":"00"},{"returnCode":"1","returnMessage":"Bad
                    // price"}] the message ends " - Bad price".
                    String itemDetail = extractItemMessages(content);
                    if (!itemDetail.isEmpty()) {
                        message += " - " + itemDetail;
                    }
                    return EfrisCallResult.failure(message);
                }
                log.info("EFRIS call to {} accepted by URA: returnCode={}, returnMessage={}",
                        url, returnCode, returnMessage);
                // content may be absent here; both extractInvoiceFields and extractReferenceNo
                // return nulls for a null node.
                JsonNode contentNode = dataNode.get("content");
                String[] f = extractInvoiceFields(contentNode);
                return EfrisCallResult.success(responseBody, f[0], f[1], f[2],
                        extractReferenceNo(contentNode), f[3]);
            }
        }
        return EfrisCallResult.success(responseBody);
    }

    /**
     * Walks known content field locations for EFRIS identifier fields.
     * Returns an array: [invoiceNo, antifakeCode, qrCode, invoiceId].
     */
    private String[] extractInvoiceFields(JsonNode contentNode) {
        // A text-node content has no fields, so get returns null throughout and all four slots
        // stay null.
        String[] result = new String[4]; // [invoiceNo, antifakeCode, qrCode, invoiceId]
        if (contentNode == null || contentNode.isNull() || contentNode.isMissingNode()) return result;

        // Candidates are searched in order and the first non-empty value wins per field: if
        // invoiceNo is at the top level and also in basicInformation, the top-level one is kept.
        // Absent sections come back as missing nodes and are skipped; the fourth entry is null
        // when the list is empty.
        JsonNode existInvoice = contentNode.path("existInvoiceList");
        JsonNode[] candidates = {
            contentNode,
            contentNode.path("basicInformation"),
            contentNode.path("summary"),
            existInvoice.isArray() && existInvoice.size() > 0 ? existInvoice.get(0) : null
        };

        for (JsonNode node : candidates) {
            if (node == null || node.isMissingNode()) continue;
            if (result[0] == null) result[0] = textOrNull(node, "invoiceNo");
            // Both spellings are accepted, and the lowercase-f form wins when a node carries both.
            if (result[1] == null) result[1] = firstNonNull(textOrNull(node, "antifakeCode"), textOrNull(node, "antiFakeCode"));
            if (result[2] == null) result[2] = firstNonNull(textOrNull(node, "qrCode"), textOrNull(node, "qrcode"));
            if (result[3] == null) result[3] = textOrNull(node, "invoiceId");
        }
        return result;
    }

    private String extractReferenceNo(JsonNode contentNode) {
        // An accepted answer may carry no content at all, as a plain stock-in or product call can.
        if (contentNode == null) return null;
        // Only the top level of content is searched, not basicInformation, summary or
        // existInvoiceList.
        return textOrNull(contentNode, "referenceNo");
    }

    private String textOrNull(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // Only non-empty text nodes count, so a numeric value such as invoiceNo 123 yields null
        // and the next candidate node is tried.
        return (v != null && !v.isNull() && v.isTextual() && !v.asText().isEmpty()) ? v.asText() : null;
    }

    private String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    /**
     * Collects per-line-item rejection messages from {@code content}, which may be
     * an array or a JSON string holding an array. Lines with code "00" or no message
     * are skipped; anything that is not an array yields an empty string.
     */
    private String extractItemMessages(JsonNode contentNode) {
        if (contentNode == null || contentNode.isNull()) return "";
        try {
            // A string content is parsed as JSON; if it is not valid JSON the catch below returns
            // an empty string.
            JsonNode items = contentNode.isTextual()
                    ? objectMapper.readTree(contentNode.asText())
                    : contentNode;
            if (!items.isArray()) return "";
            List<String> messages = new ArrayList<>();
            for (JsonNode item : items) {
                String itemCode = item.path("returnCode").asText("");
                String itemMessage = item.path("returnMessage").asText("");
                // An item with no returnCode reads as "", which is not "00", so its message is
                // still kept.
                if (!itemMessage.isEmpty() && !"00".equals(itemCode)) {
                    messages.add(itemMessage);
                }
            }
            // Messages are joined with "; "; with none, the result is the empty string, which the
            // caller checks before appending.
            return String.join("; ", messages);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Pulls the gateway's own {@code error} field out of an upstream HTTP error
     * body; falls back to the raw body if it isn't JSON, rather than throwing.
     */
    private String extractErrorMessage(String responseBody) {
        // A null or blank error body gets a fixed message, since there is nothing to parse.
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return "EFRIS API returned an error with no message";
        }
        try {
            JsonNode node = objectMapper.readTree(responseBody);
            // has returns false for a JSON array or scalar, so such bodies are returned as they
            // came.
            if (node.has("error")) {
                return node.get("error").asText();
            }
            return responseBody;
        } catch (Exception e) {
            return responseBody;
        }
    }

    /** Looks up the shop's TIN (business profile 1) to forward as {@code X-Efris-Tin}. */
    private String getOwnTin() {
        // Any exception from the repository, or a missing or blank TIN, gives null so the request
        // is still sent without the header; a TIN such as " 100 " is sent trimmed as "100".
        try {
            return profileRepository.findById(1L)
                    .map(BusinessProfile::getTin)
                    .filter(t -> t != null && !t.trim().isEmpty())
                    .map(String::trim)
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private String stripTrailingSlash(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Loose JSON object carrier for the gateway's response. */
    @SuppressWarnings("serial")
    private static class GatewayEnvelope extends LinkedHashMap<String, Object> {
    }
}
