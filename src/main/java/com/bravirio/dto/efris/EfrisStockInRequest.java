/*
 * Holds one stock-in body for EFRIS: a single header object and the list of product lines it
 * covers. Either the no-argument constructor with setters or the two-argument constructor fills
 * it. Nothing is copied or checked, so the caller keeps ownership of the list and any null it
 * passes stays null.
 */
package com.bravirio.dto.efris;

import java.util.List;

/**
 * Stock-in request body.
 *
 * The body contains two top-level keys:
 *   goodsStockIn     → header
 *   goodsStockInItem → array: one entry per product line received
 */
public class EfrisStockInRequest {

    private EfrisGoodsStockInDto goodsStockIn;
    private List<EfrisStockInItemDto> goodsStockInItem;

    public EfrisStockInRequest() {
    }

    public EfrisStockInRequest(EfrisGoodsStockInDto goodsStockIn,
                               List<EfrisStockInItemDto> goodsStockInItem) {
        this.goodsStockIn     = goodsStockIn;
        this.goodsStockInItem = goodsStockInItem;
    }

    public EfrisGoodsStockInDto getGoodsStockIn() {
        return goodsStockIn;
    }
    public void setGoodsStockIn(EfrisGoodsStockInDto goodsStockIn) {
        this.goodsStockIn = goodsStockIn;
    }

    public List<EfrisStockInItemDto> getGoodsStockInItem() {
        return goodsStockInItem;
    }
    public void setGoodsStockInItem(List<EfrisStockInItemDto> goodsStockInItem) {
        this.goodsStockInItem = goodsStockInItem;
    }
}
