/*
 * Parses a category, and recursively its subcategories, from JSON; each child under "subcats" is a
 * full Category that can have children of its own. The count is turned into local digits for
 * display.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {
    public int id;
    public String name = null, provider, count;
    protected List<Category> subcategories = new ArrayList<>();

    public final void loadFromJson(Context context, JSONObject node) {
        id = node.optInt("id");
        name = node.optString("name");
        provider = node.optString("provider");
        count = AppUtils.toLocalDigits(context, node.optString("count"));

        // When "subcats" is absent, the existing subcategories list is kept. Entries that are not
        // JSON objects are skipped, so an array of three entries with one null entry yields two
        // children.
        JSONArray subcats = node.optJSONArray("subcats");
        if (subcats != null) {
            List<Category> items = new ArrayList<>();
            for (int i = 0; i < subcats.length(); i++) {
                Category item = new Category();
                JSONObject subNode = subcats.optJSONObject(i);
                if (subNode != null) {
                    item.loadFromJson(context, subNode);

                    items.add(item);
                }

            }

            subcategories = items;
        }
    }

    public final boolean hasSubcategories() {
        // Returns true only when at least one subcategory was parsed or was already present.
        return subcategories.size() > 0;
    }
}
