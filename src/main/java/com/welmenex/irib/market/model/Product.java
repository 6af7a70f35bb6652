/*
 * Holds one product for the product page and fills itself from the server's JSON. loadFromJson
 * overwrites every field it reads, turning missing values into "", 0 or false, and rebuilds the
 * price text and all four lists. The two private parsers turn JSON arrays into StreamQuality and
 * Item lists and skip entries that are not objects. isFree and isDownloadable answer from the
 * loaded price and download list. Item is Parcelable, so genres and tags can travel in a Bundle.
 */
package com.welmenex.irib.market.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmenex.irib.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product as the product page shows it, filled from the "product" object of the details reply.
 * buyType, fullChannel and hasChannelProducts come from the reply around it and are set by the page.
 */
public class Product {

    public int id, price, oldPrice, visits, duration, providerId;
    /**
     * Every string and list starts non-null, so reading a field before loadFromJson never meets
     * null.
     */
    public String name = "", subtitle = "", description = "", teaser = "", year = "";
    public String thumbUrl = "", imageUrl = "", categoryName = "", categoryId = "";
    public String priceText = "", buyType = "";
    public boolean purchased, isPack, fullChannel, hasChannelProducts;
    public ArrayList<StreamQuality> streams = new ArrayList<>(), downloads = new ArrayList<>();
    public ArrayList<Item> genres = new ArrayList<>(), tags = new ArrayList<>();

    public Product(int id) {
        this.id = id;
    }

    public void loadFromJson(Context context, JSONObject node) {
        // The constructor's id is kept when the reply has no "id". Every other field is replaced,
        // so nothing from an earlier load survives.
        id = node.optInt("id", id);
        name = node.optString("name");
        subtitle = node.optString("subtitle");
        description = node.optString("description");
        teaser = node.optString("teaser");
        year = node.optString("year");
        thumbUrl = node.optString("thumb");
        imageUrl = node.optString("image");
        categoryName = node.optString("category");
        categoryId = node.optString("category_id");
        providerId = node.optInt("provider_id");
        visits = node.optInt("visits");
        duration = node.optInt("duration");
        // A price of 20000 gives "20,000" below; that text is passed through toLocalDigits and
        // followed by a space and the currency name.
        price = node.optInt("price");
        oldPrice = node.optInt("old_price");
        purchased = node.optBoolean("purchased");
        isPack = node.optBoolean("pack");
        // Grouped with the US locale, then shown in local digits with the currency name.
        priceText = AppUtils.toLocalDigits(context, String.format(Locale.US, "%,d", price))
                + " " + AppUtils.getCurrencyName(context);
        // Each list is built anew, so loading twice does not append. A missing array gives an
        // empty list.
        streams = parseQualities(context, node.optJSONArray("streams"));
        downloads = parseQualities(context, node.optJSONArray("downloads"));
        genres = parseItems(node.optJSONArray("genres"));
        tags = parseItems(node.optJSONArray("tags"));
    }

    /**
     * A missing price parses as 0, so such products count as free.
     */
    public boolean isFree() {
        return price <= 0;
    }

    public boolean isDownloadable() {
        // True once at least one download quality was parsed; streams do not count.
        return downloads.size() > 0;
    }

    private static ArrayList<StreamQuality> parseQualities(Context context, JSONArray array) {
        ArrayList<StreamQuality> list = new ArrayList<>();
        // A null array ends the loop at once and gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            if (node == null) continue;
            StreamQuality quality = new StreamQuality();
            // The quality index picks the label and the icon from StreamQuality's tables.
            quality.qualityIndex = Math.max(0, Math.min(StreamQuality.qualityLabels.length - 1, node.optInt("quality")));
            // The clamp above keeps the index inside the label table. With four labels, a quality
            // of 9 becomes 3 and -2 becomes 0.
            quality.label = context.getString(StreamQuality.qualityLabels[quality.qualityIndex]);
            quality.title = node.optString("title");
            quality.url = node.optString("url");
            quality.bitrate = node.optInt("bitrate");
            // A missing title or url becomes "", and a missing bitrate or size becomes 0.
            quality.size = node.optInt("size");
            list.add(quality);
        }
        return list;
    }

    private static ArrayList<Item> parseItems(JSONArray array) {
        ArrayList<Item> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            if (node == null) continue;
            Item item = new Item();
            // An item without an id or name gets "" for it.
            item.id = node.optString("id");
            item.name = node.optString("name");
            list.add(item);
        }
        return list;
    }

    /**
     * A genre or a tag of the product: its id and name, passed to the info page in its arguments.
     */
    public static final class Item implements Parcelable {

        public String id, name;

        public Item() {
        }

        /**
         * Reads in the same order that writeToParcel writes, id and then name, so the two methods
         * must change together.
         */
        private Item(Parcel in) {
            id = in.readString();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(id);
            out.writeString(name);
        }

        /**
         * Android's Parcel rebuilds Items through this public static field, which must be named
         * CREATOR.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
