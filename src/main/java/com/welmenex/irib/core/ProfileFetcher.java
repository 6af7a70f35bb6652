/*
 * Adapts AccountRequest's callback to a Listener. The constructor builds the AccountRequest with
 * this object as its callback, and send starts it. The results come back through onSuccess,
 * onFailure and shouldRetry, which pass them on. Only onFailure adds logic: it turns a failure
 * after a lost login into onLoginRequired.
 */
package com.welmenex.irib.core;

import android.content.Context;

import com.welmenex.account.AccountRequest;
import com.welmenex.account.AccountUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * An account request by code, as AccountRequest sends it, reported to a Listener that also hears
 * when the server asks for a new login.
 */
public final class ProfileFetcher implements AccountRequest.AccountCallback {

    // getprofile.php in AccountRequest's endpoints
    private static final int GET_PROFILE = 2;

    public interface Listener {
        void onResponse(int requestId, JSONObject response);
        boolean onLoadFailed(int requestId);
        void onLoginRequired(int requestId);
        boolean shouldRetry();
    }

    private final Context context;
    private final AccountRequest request;
    private final Listener listener;

    /**
     * Without a request code, this sends GET_PROFILE (2).
     */
    public ProfileFetcher(Context context, Map<String, String> params, Listener listener) {
        this(context, params, GET_PROFILE, listener);
    }

    public ProfileFetcher(Context context, Map<String, String> params, int requestId, Listener listener) {
        this.context = context;
        this.listener = listener;
        // The request is built once here, so each send call starts this same request with its own
        // tag.
        this.request = new AccountRequest(context, params, requestId, this);
    }

    public final void send(String tag) {
        request.send(tag);
    }

    @Override
    public void onSuccess(int requestId, JSONObject result) {
        listener.onResponse(requestId, result);
    }

    @Override
    public boolean shouldRetry() {
        return listener.shouldRetry();
    }

    /**
     * AccountRequest has already logged out a user whose login the server refused.
     */
    @Override
    public boolean onFailure(int requestId) {
        // A logged-out user gets onLoginRequired, and true reports the failure as handled.
        // Otherwise the listener's own answer is returned as it is.
        if (!AccountUtils.isLoggedIn(context)) {
            listener.onLoginRequired(requestId);
            return true;
        }
        return listener.onLoadFailed(requestId);
    }
}
