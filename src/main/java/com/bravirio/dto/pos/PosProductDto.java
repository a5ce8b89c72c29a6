/*
 * Shapes product data for the POS screen grid, where each product carries price, stock and a list
 * of modifier groups, and each group carries its options. fromGroup converts one ModifierGroup
 * entity into the nested group shape. The constructor leaves modifierGroups empty, so callers add
 * the converted groups themselves.
 */
package com.bravirio.dto.pos;

import com.bravirio.entity.ModifierGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Lightweight product DTO used by the POS screen product grid. */
public class PosProductDto {
    public Long id;
    public String name;
    public String icon;
    public BigDecimal price;
    public String code;
    public BigDecimal stock;
    public boolean isService;
    /**
     * Starts as an empty list, so the grid can iterate it even for products without modifiers.
     */
    public List<ModifierGroupDto> modifierGroups = new ArrayList<>();

    public PosProductDto(Long id, String name, String icon, BigDecimal price,
            String code, BigDecimal stock, boolean isService) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.price = price;
        this.code = code;
        this.stock = stock;
        this.isService = isService;
    }

    public static class ModifierGroupDto {
        public Long id;
        public String name;
        public boolean required;
        public boolean multiSelect;
        public List<ModifierOptionDto> options = new ArrayList<>();
    }

    public static class ModifierOptionDto {
        public Long id;
        public String name;
        public BigDecimal priceAdjustment;
    }

    /**
     * Copies the group's flags and maps every option in the order getOptions yields them. The
     * options collection must be non-null. The returned group is not attached to any product.
     */
    public static ModifierGroupDto fromGroup(ModifierGroup g) {
        ModifierGroupDto dto = new ModifierGroupDto();
        dto.id = g.getId();
        dto.name = g.getName();
        dto.required = g.isRequired();
        dto.multiSelect = g.isMultiSelect();
        g.getOptions().forEach(o -> {
            ModifierOptionDto opt = new ModifierOptionDto();
            opt.id = o.getId();
            opt.name = o.getName();
            opt.priceAdjustment = o.getPriceAdjustment();
            dto.options.add(opt);
        });
        return dto;
    }
}
