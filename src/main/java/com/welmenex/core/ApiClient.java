/*
 * Process-wide client that turns a URL format and endpoint into a POST request. It adds the
 * version code and builds a cache key before handing the request to BaseHttpClient.
 */
package com.welmenex.core;

import android.content.Context;

import com.android.volley.Response;
import com.welmenex.AppBootstrap;

import java.util.Map;

public final class ApiClient extends BaseHttpClient {

    private static ApiClient instance;


    private ApiClient(Context context) {
        super(context);
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (ApiClient.instance == null) {
            ApiClient.instance = new ApiClient(context);
        }
        return ApiClient.instance;
    }


    public final void enqueueSigned(String urlFormat, String endpoint,
                                    Map<String, String> params,
                                    String tag,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String url = String.format(urlFormat, endpoint);

        AppBootstrap.getInstance();
        // Adds the entry to the caller's own map, overwriting any earlier "versioncode".
        params.put("versioncode", String.valueOf(AppBootstrap.getVersionCode()));

        // The url followed by all params serves as the cache key
        String cacheKey = url;

        // Keys and values are appended without separators, in the map's iteration order.
        for (Map.Entry<String, String> param: params.entrySet()) {
            cacheKey += param.getKey() + "=" + param.getValue();
        }

        super.enqueue(url, params, tag, cacheKey, listener, errorListener);
    }

}
