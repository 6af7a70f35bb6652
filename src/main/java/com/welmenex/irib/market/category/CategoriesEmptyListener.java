/*
 * Callback a host activity implements to learn that a category request returned no categories.
 */
package com.welmenex.irib.market.category;

public interface CategoriesEmptyListener {
    void onCategoriesEmpty();
}
