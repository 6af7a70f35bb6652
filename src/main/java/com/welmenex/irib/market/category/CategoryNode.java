package com.welmenex.irib.market.category;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.welmenex.irib.market.model.Category;

import java.util.List;

public final class CategoryNode extends Category implements ParentListItem {
    /**
     * Category for the tree adapter; getChildItemList() returns its subcategories list.
     */
    @Override
    public List<?> getChildItemList() {
        return subcategories;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
