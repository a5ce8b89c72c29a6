package com.bravirio.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

/** Helpers for paged list views. */
public final class PageUtils {

    /** How many page links a pager shows at most. */
    private static final int WINDOW = 10;

    private PageUtils() {
    }

    /**
     * Zero-based page numbers for the pager links: a window of at most ten pages around the
     * current one, empty when everything fits on one page.
     */
    public static List<Integer> pageNumbers(Page<?> page) {
        List<Integer> numbers = new ArrayList<>();
        int total = page.getTotalPages();
        if (total <= 1) {
            return numbers;
        }
        // The window is centred on the current page, then pulled back so it never runs past the
        // last page. With 25 pages and current 20, start is min(15, 15) = 15, so pages 15–24 are
        // shown. With 6 pages and current 4, start is max(0, -4) = 0, so pages 0–5 are shown.
        int start = Math.max(0, Math.min(page.getNumber() - WINDOW / 2, total - WINDOW));
        int end = Math.min(total, start + WINDOW);
        for (int i = start; i < end; i++) {
            numbers.add(i);
        }
        return numbers;
    }
}
