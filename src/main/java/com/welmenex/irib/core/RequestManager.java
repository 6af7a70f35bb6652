/*
 * Builds per-context request tags and cancels requests by them; ApiRequest uses the same tagFor,
 * so the two always agree.
 */
package com.welmenex.irib.core;

import android.content.Context;

import com.welmenex.core.ApiClient;

public final class RequestManager {

    /**
     * Cancels the pending requests that this context sent with this tag; their callbacks are not
     * called. Other screens' requests with the same tag go on.
     */
    public static void cancelAll(Context context, String tag) {
        ApiClient.getInstance(context).cancelAll(tagFor(context, tag));
    }

    /**
     * The tag a request carries: the caller's tag and the context that sent it.
     */
    static String tagFor(Context context, String tag) {
        // For example, tag "home" from a context whose identity hash is 12345 becomes
        // "home@12345".
        return tag + "@" + System.identityHashCode(context);
    }
}
