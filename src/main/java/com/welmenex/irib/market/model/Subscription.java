/*
 * Holds one subscription of the account and fills it from a JSON node; missing fields become 0 or
 * "".
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import org.json.JSONObject;

/**
 * A provider subscription of the account, parsed from the subscriptions list. The dates come as
 * the server words them and are shown in the app's digits.
 */
public class Subscription {

    public int providerId;
    public String name, avatarUrl, startDate, endDate;

    public void loadFromJson(Context context, JSONObject node) {
        providerId = node.optInt("provider_id");
        name = node.optString("name");
        avatarUrl = node.optString("avatar");
        // The dates only go through toLocalDigits and are never parsed, so any format the server
        // sends is kept as text.
        startDate = AppUtils.toLocalDigits(context, node.optString("start_date"));
        endDate = AppUtils.toLocalDigits(context, node.optString("end_date"));
    }
}
