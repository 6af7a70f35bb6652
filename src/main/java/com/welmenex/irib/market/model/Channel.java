/*
 * Holds a channel's id, name and avatar URL, which parseJson reads from the "id", "name" and
 * "avatar" JSON keys.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

public class Channel {

    int id;

    public String name = null, avatarUrl = null;

    public void parseJson(JSONObject node) {
        id = node.optInt("id");
        name = node.optString("name");
        avatarUrl = node.optString("avatar");
    }
}
