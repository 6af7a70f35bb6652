/*
 * A plain holder filled by the code that reads the home reply. Only id is fixed at creation, and
 * products starts as an empty list.
 */
package com.welmenex.irib.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the market's home: a title, a link behind it, colours, a banner image and its
 * products.
 */
public final class HomeSection {
    // Its index in the home response; HomeAdapter keeps one product adapter per id
    public final String id;
    public String title, link, background;
    public int titleColor, bgColor;
    /**
     * Starts empty rather than null, so a section with no products can still be iterated.
     */
    public List<ProductSummary> products = new ArrayList<>();

    public HomeSection(String id) {
        this.id = id;
    }
}
