/*
 * Lists learning categories by reusing the whole category list screen and changing only the
 * request it sends.
 */
package com.welmenex.irib.market.category;

import com.welmenex.irib.core.ApiRequest;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

public final class LearningCategoriesFragment extends CategoriesFragment {
    @Override
    public void loadCategories(boolean fromCache) {
        listType = 1;
        showLoading();

        Map<String, String> params = new HashMap<>();
        if (providerId != 0)
            params.put("provider", String.valueOf(providerId));
        // This is the base class's request plus the type "learning", with listType 1 instead of 0.
        params.put("type", "learning");
        ApiRequest request = new ApiRequest(getContext(),
                params,
                0,
                this,
                false);
        request.execute(BetterActivity.getRequestTag(), fromCache, 60);
    }
}
