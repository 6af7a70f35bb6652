/*
 * Sends account requests (register, login, OTP and so on) as POST calls to the account server and
 * turns each reply into one callback. The request type picks both the endpoint and the progress
 * message by index, so it must lie between 0 and 8. send shows loading and enqueues through
 * ApiClient with this object as both listeners. onResponse and onErrorResponse then hide loading
 * and route to onSuccess, onFailure or shouldRetry, with toasts from RequestHandler.
 */
package com.welmenex.account;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.AppBootstrap;
import com.welmenex.core.ApiClient;
import com.welmenex.core.RequestHandler;
import com.welmenex.resources.AppResources;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends RequestHandler implements Response.ErrorListener, Response.Listener {

    private static final String TAG = AccountRequest.class.getSimpleName();

    // Endpoint per request type; the request type is the index into this array
    private static final String[] ENDPOINTS = {
            "register.php",
            "login.php",
            "getprofile.php",
            "changepass.php",
            "forgotpass.php",
            "editprofile.php",
            "logout.php",
            "requestotp.php",
            "submitotp.php",
    };

    private static final int[] PROGRESS_MESSAGES = {
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
            AppResources.StringIds.toast_please_wait,
    };

    private AccountCallback listener;

    public interface AccountCallback {
        void onSuccess(int requestId, JSONObject result);
        boolean shouldRetry();
        boolean onFailure(int requestId);
    }


    /**
     * Passes progress as false and sets no loading view, so showLoading and hideLoading change
     * nothing visible here. silent stays false, so any server "msg" is toasted.
     */
    public AccountRequest(Context context, Map<String, String> params, int type, AccountCallback listener) {
        super(context, params, type, false);
        this.listener = listener;
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(PROGRESS_MESSAGES[requestId]);
    }


    /**
     * Errors of type NoConnectionError go down the no-internet path. Every other error counts as a null response,
     * which also calls onFailure.
     */
    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        hideLoading();
        if (volleyError instanceof NoConnectionError) {
            showNoInternet();
        } else {
            showNullResponse();
        }
    }


    @Override
    public final void onResponse(Object responseObject) {
        hideLoading();

        if (responseObject == null) {
            showNullResponse();
        } else {
            try {
                // The raw listener receives the body as a String from the StringRequest. A reply
                // that is not a JSON object, or lacks a boolean "status", throws JSONException and
                // ends in onFailure through showNullResponse.
                JSONObject jsonObject = new JSONObject((String) responseObject);
                if (!silent && jsonObject.has("msg")) {
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
                }

                if (jsonObject.getBoolean("status")) {
                    listener.onSuccess(requestId, jsonObject);
                }

                else {
                    // A failed reply with "needlogin" true clears the stored user before onFailure
                    // runs, so AccountUtils.isLoggedIn returns false from then on.
                    if (jsonObject.optBoolean("needlogin")) {
                        AccountUtils.logout(contextRef.get());
                    }
                    listener.onFailure(requestId);
                }


            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                showNullResponse();

            } catch (Exception e) {
                // Exceptions thrown from inside onSuccess or onFailure land here and are only
                // printed, so no further callback follows.
                e.printStackTrace();
            }
        }
    }


    public final void send(String tag) {
        showLoading();
        ApiClient.getInstance(contextRef.get()).enqueueSigned(AppBootstrap.getAccountUrl(), ENDPOINTS[requestId], params, tag, this, this);
    }


    @Override
    protected final void showNullResponse() {
        listener.onFailure(requestId);
        super.showNullResponse();
    }


    @Override
    protected final void showNoInternet() {
        // A dropped connection calls shouldRetry instead of onFailure, so each failed request
        // reaches exactly one of the two.
        listener.shouldRetry();
        super.showNoInternet();
    }
}
