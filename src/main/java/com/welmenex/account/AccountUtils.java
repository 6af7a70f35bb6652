/*
 * Keeps the signed-in user in the private "user" preferences and builds the account calls around
 * it. saveUser writes the fields of a server reply, getUserProfile and getUserId read them back
 * with defaults, and logout wipes the file. An id of "0", the default, marks that no user is
 * stored. requestOtp and submitOtp build parameter maps and send them as account request types 7
 * and 8, which index requestotp.php and submitotp.php.
 */
package com.welmenex.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountUtils {


    /**
     * Missing keys fall back to defaults, so a fresh install yields id "0", empty strings and zero
     * level and credit.
     */
    public static UserProfile getUserProfile(Context context) {
        UserProfile defaultProfile = new UserProfile();

        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);

        defaultProfile.userId = preferences.getString("id", "0");
        defaultProfile.token = preferences.getString("_token", "");
        defaultProfile.name = preferences.getString("name", "");
        defaultProfile.email = preferences.getString("email", "");
        defaultProfile.mobile = preferences.getString("mobile", "");
        defaultProfile.level = preferences.getInt("level", 0);
        defaultProfile.credit = preferences.getInt("credit", 0);

        defaultProfile.gender = preferences.getString("gender", "0");
        defaultProfile.birthYear = preferences.getInt("birthyear", 1370);

        return defaultProfile;
    }



    /**
     * Mutates and returns the given map, or a new one when it is null; existing "token" and "user"
     * entries are overwritten. With no stored session both become "0".
     */
    public static Map<String, String> addAuthParams(Context context, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);

        params.put("token", preferences.getString("_token", "0"));
        params.put("user", preferences.getString("id", "0"));

        return params;
    }

    /**
     * Sends no token or user parameters; the reply reaches callback as request type 8.
     */
    public static  void submitOtp(Context context, String hostPackage, String client, AccountRequest.AccountCallback callback, String otpMobile, String otpEmail, String otpCode, String deviceId) {
        Map<String, String> params = new HashMap<>();

        params.put("mobile", otpMobile);
        params.put("email", otpEmail);
        params.put("pincode", otpCode);
        params.put("device", deviceId);
        
        params.put("host", hostPackage);
        params.put("client", client);

        AccountRequest accountRequest = new AccountRequest(context, params, 8, callback);
        accountRequest.send("AccountUtils");
    }

    public static void requestOtp(Context context, String hostPackage, String client, String clientKey, AccountRequest.AccountCallback callback, String otpMobile, String otpEmail) {
        Map<String, String> params = new HashMap<>();
        
        params.put("mobile", otpMobile);
        params.put("email", otpEmail);
        
        params.put("host", hostPackage);
        params.put("client", client);
        params.put("clientCode", clientKey);
        
        AccountRequest accountRequest = new AccountRequest(context, params, 7, callback);
        accountRequest.send("AccountUtils");
    }

    /**
     * Writes only what the reply holds: the token if a "token" key exists, the profile fields only
     * if a "user" object exists. Fields absent from that object are stored as empty strings or 0,
     * so a missing birthyear saves 0 rather than the read default.
     */
    public static void saveUser(Context context, JSONObject jsonObject) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();

        if (jsonObject.has("token")) {
            editor.putString("_token", jsonObject.optString("token"));
        }

        JSONObject userPack = jsonObject.optJSONObject("user");
        if (userPack != null) {
            editor.putString("id", userPack.optString("id"));
            editor.putString("name", userPack.optString("name"));
            editor.putInt("level", userPack.optInt("level"));
            editor.putInt("credit", userPack.optInt("credit"));
            editor.putString("email", userPack.optString("email"));
            editor.putString("mobile", userPack.optString("mobile"));
            editor.putString("gender", userPack.optString("gender"));
            editor.putInt("birthyear", userPack.optInt("birthyear"));
        }

        // apply writes to disk asynchronously, but later reads through these preferences already
        // see the new values.
        editor.apply();
    }


    /**
     * Only the exact id "0" counts as logged out; any other stored value, an empty string
     * included, counts as logged in.
     */
    public static boolean isLoggedIn(Context context) {
        return ! getUserId(context).equals("0");
    }


    public static String getUserId(Context context) {
        return
                context.getSharedPreferences("user", Context.MODE_PRIVATE).
                        getString("id", "0");
    }


    /**
     * Clears every key in the file, token included, so getUserId falls back to "0".
     */
    public static void logout(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        preferences.edit().
                clear().
                apply();
    }
}
