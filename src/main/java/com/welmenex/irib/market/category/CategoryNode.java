package com.welmenex.irib.market.category;

import com.welmenex.irib.market.model.Category;

import java.util.List;

public final class CategoryNode extends Category implements com.a.a.b.a_2 {
    /**
     * Category for the tree adapter; a() returns its subcategories list.
     */
    @Override
    public List<?> a() {
        return subcategories;
    }
}
