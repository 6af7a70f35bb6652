/*
 * Sends one signed API call to an endpoint picked from a fixed table by request id, and turns the
 * reply into callback events. send shows the loading indicator and enqueues the call, with this
 * object as both the success and the error listener. Either listener hides the indicator first. A
 * JSON reply that parses is passed to onSuccess or onError based on its "status" flag, and may
 * show its "msg" as a toast. Failures go to onError plus the base class handling, except that the
 * Callback can suppress the no-connection handling through isHandled.
 */
package com.welmenex.service;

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

public class ApiRequest extends RequestHandler implements Response.ErrorListener, Response.Listener {
    /**
     * ENDPOINTS is indexed by requestId in send, so the order of entries is part of the contract;
     * for example, id 6 is "application/latest". An id outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException when sending.
     */
    private static final String
            TAG = ApiRequest.class.getSimpleName(),
            ENDPOINTS[] = {
                    "message/get",
                    "message/message-open",
                    "message/link-open",
                    "userfav",
                    "result/survey",
                    "result/competition",
                    "application/latest",
                    "voucher/check"
            };

    /**
     * The callback is called without a null check in onResponse, showNullResponse and
     * showNoInternet, so it must be non-null.
     */
    private Callback callback;

    public ApiRequest(Context context, Map<String, String> params, int requestId, Callback callback) {
        super(context, params, requestId, true);
        this.callback = callback;
    }

    /**
     * This overload differs from the first only in passing (byte)0 instead of true to the base
     * constructor; the byte argument itself is not read.
     */
    public ApiRequest(Context context, Map<String, String> params, int requestId, Callback callback, byte unused) {
        super(context, params, requestId, (byte)0);
        this.callback = callback;
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(AppResources.StringIds.toast_please_wait);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Hiding here pairs with the showLoading in send, so the indicator is cleared on every
        // error.
        hideLoading();
        // Only a NoConnectionError takes the no-internet path, which the callback can suppress. Every other
        // error calls onError.
        if (error instanceof NoConnectionError)
            showNoInternet();
        else
            showNullResponse();
    }

    @Override
    public final void onResponse(Object response) {
        hideLoading();
        try {
            if (response == null)
                showNullResponse();
            else {
                // The response is cast to String; any other type throws ClassCastException, which
                // the final catch only logs, so the callback hears nothing.
                JSONObject respData = new JSONObject((String) response);
                // The toast appears only when not silent and "msg" is present and non-empty, so
                // {"status":true,"msg":""} shows nothing.
                if (!silent && respData.has("msg")) {
                    String msg = respData.getString("msg");
                    if (!msg.isEmpty())
                        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_SHORT).show();
                }
                // A missing or non-boolean "status" throws JSONException and is handled like a
                // null reply; the whole parsed object, not a sub-field, goes to onSuccess.
                if (respData.getBoolean("status"))
                    callback.onSuccess(respData);
                else
                    callback.onError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showNullResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showLoading runs before the request is queued, so the hideLoading in either listener always
     * follows it.
     */
    public final void send(String tag) {
        showLoading();
        ApiClient.getInstance(contextRef.get()).enqueueSigned(
                AppBootstrap.getServiceUrl(),
                ENDPOINTS[requestId],
                params,
                tag,
                this,
                this);
    }

    @Override
    protected final void showNullResponse() {
        // The callback hears about the error before the base handling runs; its boolean result is
        // ignored here.
        callback.onError();
        super.showNullResponse();
    }

    @Override
    protected final void showNoInternet() {
        // A callback returning true takes over the no-connection case; onError is not called on
        // this path.
        if (!callback.isHandled(requestId))
            super.showNoInternet();
    }

    public interface Callback {
        void onSuccess(JSONObject respData);
        boolean onError();
        boolean isHandled(int requestId);
    }
}
