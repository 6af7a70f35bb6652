/*
 * A product as a list cell shows it. parse fills it from a list or home item, and bindPrice parses
 * and then restyles the price for display.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Namaz.R;

import java.util.Locale;

import org.json.JSONObject;

public class ProductSummary {

    /**
     * id stays 0 and the texts stay null until parse runs. placeholderColor holds a colour
     * resource id, not a colour value.
     */
    public int id = 0, price;
    public String thumbUrl = null, title = null, category = null, priceText, occupation;
    public int placeholderColor = R.color.md_grey800;

    public ProductSummary() {
    }

    public ProductSummary(int id) {
        this.id = id;
    }

    /**
     * The fixed US locale keeps comma grouping on every device. For example, 1234567 becomes
     * "1,234,567".
     */
    private static String formatNumber(int number) {
        return String.format(Locale.US, "%,d", number);
    }

    /**
     * Overwrites the plain priceText from parse with locally styled digits.
     */
    public void bindPrice(Context context, JSONObject obj) {
        parse(obj);

        // After parse has set "1,234,567", this passes that text through toLocalDigits, without a
        // currency name.
        priceText = AppUtils.toLocalDigits(context, formatNumber(price));
    }

    /**
     * Missing strings become "" and a missing id or price becomes 0, so an unparsed item and a
     * parsed empty one differ only in null versus "".
     */
    public final void parse(JSONObject node) {
        id = node.optInt("id");
        title = node.optString("name");
        category = node.optString("category");
        thumbUrl = node.optString("thumb");
        price = node.optInt("price");
        priceText = formatNumber(price);
        occupation = node.optString("occupation");
    }

    public final boolean isFree() {
        // A missing price parses as 0, so such products count as free.
        return price <= 0;
    }
}
