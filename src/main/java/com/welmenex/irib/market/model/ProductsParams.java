/*
 * Carries the list filter between screens as a Parcelable and turns it into request parameters
 * with toMap. The ten fields are written and read in one fixed order, and toMap gives several of
 * them the server's shorter names.
 */
package com.welmenex.irib.market.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter of a products list, handed to ProductsFragment and ProductsListActivity as
 * "productsParams". A field left null is not sent.
 */
public final class ProductsParams implements Parcelable {

    /**
     * All fields start null, and any subset may be set; unset fields simply add no parameter.
     */
    public String category, categoryId, learningCategory, genreId, typeId, personId, providerId,
            packId, sort, search;

    public ProductsParams() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods the same way.
     */
    private ProductsParams(Parcel in) {
        category = in.readString();
        categoryId = in.readString();
        learningCategory = in.readString();
        genreId = in.readString();
        typeId = in.readString();
        personId = in.readString();
        providerId = in.readString();
        packId = in.readString();
        sort = in.readString();
        search = in.readString();
    }

    /**
     * The request parameters of the products list, one per set field.
     */
    public Map<String, String> toMap() {
        // Renames as it goes: categoryId becomes "cat", learningCategory becomes "learningcat",
        // and genreId, typeId, personId, providerId and packId lose their "Id". For example,
        // category "news" with search "" gives only {"category": "news"}.
        Map<String, String> params = new HashMap<>();
        put(params, "category", category);
        put(params, "cat", categoryId);
        put(params, "learningcat", learningCategory);
        put(params, "genre", genreId);
        put(params, "type", typeId);
        put(params, "person", personId);
        put(params, "provider", providerId);
        put(params, "pack", packId);
        put(params, "sort", sort);
        put(params, "search", search);
        return params;
    }

    private static void put(Map<String, String> params, String name, String value) {
        // Empty strings are skipped as well as null ones, so "" never reaches the server.
        if (value != null && value.length() > 0) params.put(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the one the Parcel constructor reads.
        out.writeString(category);
        out.writeString(categoryId);
        out.writeString(learningCategory);
        out.writeString(genreId);
        out.writeString(typeId);
        out.writeString(personId);
        out.writeString(providerId);
        out.writeString(packId);
        out.writeString(sort);
        out.writeString(search);
    }

    public static final Creator<ProductsParams> CREATOR = new Creator<ProductsParams>() {
        @Override
        public ProductsParams createFromParcel(Parcel in) {
            return new ProductsParams(in);
        }

        @Override
        public ProductsParams[] newArray(int size) {
            return new ProductsParams[size];
        }
    };
}
