/*
 * Provides a JSON lookup endpoint for EFRIS commodity codes. A query is trimmed and, if it has at
 * least two characters, passed to the repository search limited to the first page of 20 results.
 * Each matching entity is reshaped into a small map of code, name and class name, and shorter
 * queries return an empty list without touching the repository.
 */
package com.bravirio.web.api;

import com.bravirio.entity.EfrisCommodityCode;
import com.bravirio.repository.EfrisCommodityCodeRepository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/efris-commodity-codes")
public class EfrisCommodityCodeApiController {

    private final EfrisCommodityCodeRepository repository;

    public EfrisCommodityCodeApiController(EfrisCommodityCodeRepository repository) {
        this.repository = repository;
    }

    @GetMapping("/search")
    public List<Map<String, Object>> search(@RequestParam("q") String query) {
        // Trimming happens before the length check, so "  a " counts as one character and yields
        // an empty list.
        if (query == null || query.trim().length() < 2) return Collections.emptyList();
        return repository.search(query.trim(), PageRequest.of(0, 20)).stream()
                .map(this::toResult)
                .collect(Collectors.toList());
    }

    private Map<String, Object> toResult(EfrisCommodityCode c) {
        // LinkedHashMap keeps the keys in code, name, className order in the serialized JSON.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", c.getCommodityCode());
        result.put("name", c.getCommodityName());
        result.put("className", c.getClassName());
        return result;
    }
}
