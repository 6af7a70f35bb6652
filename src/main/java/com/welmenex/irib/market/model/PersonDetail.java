/*
 * Adds birthplace, nationality, biography and the liked flag to Person, and derives an age string
 * from the first four characters of the birthday.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

public final class PersonDetail extends Person {

    public String birthplace, nationality, biography, age;

    public boolean liked;

    public void loadFromJson(Context context, JSONObject node) {
        super.loadFromJson(context, node);

        birthplace = node.optString("birthplace");
        nationality = node.optString("nationality");
        biography = node.optString("biography");

        liked = node.optBoolean("liked");

        try {
            // Only birthdays that start with "19" or "20" get a number. The age is the current
            // year minus those four characters, so month and day are ignored. A prefix such as
            // "19ab" throws on parsing and ends up as "-".
            if ((birthday.startsWith("19") || birthday.startsWith("20")) && birthday.length() >= 4)
                age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)
                        - Integer.valueOf(birthday.substring(0, 4)));
            else
                age = "-";

        } catch (Exception e) {
            age = "-";

            e.printStackTrace();
        }
    }
}
