/*
 * Holds the rating and refills it from JSON; a missing average or count becomes 0.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

/**
 * The product's rating from the ratings reply: the average of the users' stars and how many rated.
 * A new rating is empty (0 of 0).
 */
public final class ProductRating {

    public float average;
    public int count;

    public void loadFromJson(JSONObject node) {
        average = (float) node.optDouble("average", 0);
        count = node.optInt("count");
    }
}
