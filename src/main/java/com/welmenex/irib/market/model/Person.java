/*
 * Holds a person's profile fields parsed from JSON. The numeric likes value is kept private and
 * exposed only as likesText in local digits; PersonDetail extends the parse by calling
 * loadFromJson here first.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import org.json.JSONObject;

public class Person {

    public String nameFa, nameEn, photo
            , likesText, occupation;
    public int personId;
    public String birthday;
    private int likes;

    public void loadFromJson(Context context, JSONObject node) {
        personId = node.optInt("person_id");
        nameFa = node.optString("name_fa");
        nameEn = node.optString("name_en");
        photo = node.optString("photo");
        likes = node.optInt("likes");
        // A missing "likes" key gives 0, which is then shown as a zero in local digits.
        likesText = AppUtils.toLocalDigits(context, String.valueOf(likes));
        birthday = node.optString("birthday");
        occupation = node.optString("occupation");
    }

}
