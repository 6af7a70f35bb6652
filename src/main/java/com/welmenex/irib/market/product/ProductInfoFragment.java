/*
 * Inflates the info layout and copies each argument into its view once, at view creation, with no
 * network request of its own. Length and year fall back to a dash when absent and are converted to
 * local digits before being placed in their format strings. The description is parsed as HTML, and
 * genres and tags, lists of Product.Item, are each reduced by names to one labelled line.
 */
package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Product;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The product page's info tab, filled from the arguments ProductPagerAdapter sets: teaser, length,
 * year, description (HTML), genres and tags.
 */
public final class ProductInfoFragment extends BetterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_product_info, container, false);
        Bundle args = getArguments();
        // Without arguments the layout is returned as inflated, with its default texts.
        if (args != null) {
            AppUtils.setTextById(view, R.id.product_info_name, args.getString("productName"));
            AppUtils.setTextById(view, R.id.product_info_teaser, args.getString("productTeaser"));
            AppUtils.setTextById(view, R.id.product_info_length, getString(R.string.product_info_length,
                    AppUtils.toLocalDigits(getContext(), args.getString("productLength", "-"))));
            AppUtils.setTextById(view, R.id.product_info_year, getString(R.string.product_info_year,
                    AppUtils.toLocalDigits(getContext(), args.getString("productYear", "-"))));
            AppUtils.setTextById(view, R.id.product_info_desc, Html.fromHtml(args.getString("productDesc", "")));
            AppUtils.setTextById(view, R.id.product_info_genres, names(R.string.product_info_genres, args.<Product.Item>getParcelableArrayList("productGenres")));
            AppUtils.setTextById(view, R.id.product_info_tags, names(R.string.product_info_tags, args.<Product.Item>getParcelableArrayList("productTags")));
        }
        return view;
    }

    /**
     * The items' names joined with commas after the label; empty (the view hidden) when there are
     * none.
     */
    private String names(int labelRes, ArrayList<Product.Item> items) {
        List<String> names = new ArrayList<>();
        // A null list is treated like an empty one, giving the empty result.
        for (int i = 0; items != null && i < items.size(); i++) names.add(items.get(i).name);
        // For two items named A and B the result is the label string formatted with "A، B", the
        // names joined by an Arabic comma and a space.
        return names.isEmpty() ? "" : getString(labelRes, TextUtils.join("، ", names));
    }
}
