/*
 * Wraps one call to the media server. The constructor hands the parameters, request code and
 * progress flag to RequestHandler. execute shows the loading indicator and enqueues a signed
 * request through ApiClient, and the reply comes back to this same object, which is Volley's
 * success and error listener. A reply whose "status" is true goes to the ApiCallback's onResponse
 * and any other reply goes to onRequestFailed. For both kinds of network error the callback is
 * asked first, and RequestHandler shows its own message only when the callback returns false.
 */
package com.welmenex.irib.core;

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

/**
 * One media API call; the request code picks the endpoint, and the reply goes to the ApiCallback.
 */
public class ApiRequest extends RequestHandler implements Response.ErrorListener, Response.Listener {

    /**
     * Indexed by request code; null for the codes this app does not send.
     */
    private static final String[] ENDPOINTS = {
            "category/list",        // 0
            "product/list",         // 1
            "product/details",      // 2
            "home",                 // 3
            "product/reviews",      // 4
            "product/review",       // 5
            "product/intro",        // 6
            null,                   // 7
            "genre/list",           // 8
            "person/list",          // 9
            "person/details",       // 10
            "person/like",          // 11
            "person/gallery",       // 12
            null,                   // 13
            "product/ratings",      // 14
            null,                   // 15
            null,                   // 16
            null,                   // 17
            "product/purchase",     // 18
            "provider/purchase",    // 19
            "credit/purchase",      // 20
            "purchase/confirm",     // 21
            null,                   // 22
            null,                   // 23
            null,                   // 24
            null,                   // 25
            null,                   // 26
            "user/subscriptions",   // 27
            "favorite/add",         // 28
            "favorite/remove",      // 29
            null,                   // 30
            null,                   // 31
            null,                   // 32
            null,                   // 33
            null,                   // 34
            "user/transactions",    // 35
    };

    /**
     * The outcome of a request: the reply's data, a reply that says no (usedDiskCache tells whether
     * what is shown came from the disk cache), or no connection. A true return means the callback
     * handled it and no message is shown.
     */
    public interface ApiCallback {
        /**
         * Called only for a parsed reply whose "status" is true; the whole reply object is passed,
         * not just a data field.
         */
        void onResponse(int requestId, JSONObject response);
        boolean onRequestFailed(int requestId, boolean usedDiskCache);
        boolean onConnectionError(int requestId);
    }

    /**
     * Kept for the whole life of the request; every outcome path below reports to it.
     */
    private final ApiCallback callback;

    public ApiRequest(Context context, Map<String, String> params, int requestId, ApiCallback callback, boolean progress) {
        super(context, params, requestId, progress);
        this.callback = callback;
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(AppResources.StringIds.toast_please_wait);
    }

    /**
     * Sends the request with its tag. ApiClient always asks the server again, so the cache
     * arguments only name what the caller would accept.
     */
    public final void execute(String tag, boolean useCache, int cacheMinutes) {
        showLoading();
        // The endpoint is looked up by requestId in ENDPOINTS, so code 3 goes to "home" and code
        // 21 to "purchase/confirm". RequestManager.tagFor makes the tag per context, so
        // RequestManager.cancelAll with the same tag and context finds this request.
        ApiClient.getInstance(contextRef.get()).enqueueSigned(AppBootstrap.getMediaUrl(), ENDPOINTS[requestId],
                params, RequestManager.tagFor(contextRef.get(), tag), this, this);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        hideLoading();
        // Only NoConnectionError takes the no-connection path; timeouts, server errors and every
        // other failure are reported as an empty or broken reply.
        if (error instanceof NoConnectionError) {
            showNoInternet();
        } else {
            showNullResponse();
        }
    }

    @Override
    public final void onResponse(Object response) {
        hideLoading();
        try {
            // The body arrives as a String. A body that is not a JSON object throws here and ends
            // in showNullResponse.
            JSONObject respData = new JSONObject((String) response);
            // A non-empty "msg" is toasted whatever the status is, unless the request is silent,
            // so the server can explain a refusal to the user.
            if (!silent && respData.optString("msg").length() > 0) {
                Toast.makeText(contextRef.get(), respData.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            // A missing "status" throws JSONException and counts as a broken reply. A false status
            // goes straight to onRequestFailed with usedDiskCache false, and the base failure
            // message is not shown on this path.
            if (respData.getBoolean("status")) {
                callback.onResponse(requestId, respData);
            } else {
                callback.onRequestFailed(requestId, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showNullResponse();
        }
    }

    @Override
    protected final void showNullResponse() {
        // The callback decides first; only a false return lets RequestHandler show its generic
        // failure message.
        if (!callback.onRequestFailed(requestId, false)) {
            super.showNullResponse();
        }
    }

    @Override
    protected final void showNoInternet() {
        // As with a failed reply, RequestHandler's no-internet message appears only if the
        // callback returns false.
        if (!callback.onConnectionError(requestId)) {
            super.showNoInternet();
        }
    }
}
