/*
 * Owns one Volley request queue backed by a 10 MiB disk cache in the app cache directory, and
 * sends each request as a form-encoded POST. enqueue wraps the URL, params and cache key in a
 * CachedStringRequest and sets a 10-second timeout. It then drops any cached entry under that key
 * and queues the request; results come back to the given listeners. cancelAll stops queued
 * requests by tag.
 */
package com.welmenex.core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;

public class BaseHttpClient {

    /**
     * Must be set before getRequestQueue runs, since the disk cache is built on this directory.
     */
    public File cacheDir;
    private RequestQueue requestQueue;


    public BaseHttpClient(Context context) {
        this.cacheDir = context.getCacheDir();
        this.requestQueue = getRequestQueue();
    }


    /**
     * Creates and starts the queue on the first call; later calls reuse the same queue.
     */
    private RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(this.cacheDir, 10 * 1024 * 1024);

            BasicNetwork network = new BasicNetwork(new HurlStack());

            this.requestQueue = new RequestQueue(cache, network);

            // Starting launches Volley's cache and network dispatcher threads; without it queued
            // requests would never run.
            this.requestQueue.start();
        }

        return this.requestQueue;
    }



    public final void enqueue(String url, Map<String, String> params,
                              String tag, String cacheKey,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) {

        // getCacheKey() returns cacheKey. The tag argument goes separately into the request tag.
        Request<String> request = new CachedStringRequest(url, params, cacheKey, listener, errorListener);
        // cancelAll matches requests on this tag.
        request.setTag(tag);
        // 10000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Removing the entry first means each call goes to the network instead of answering from
        // an earlier cached copy under the same key.
        this.getRequestQueue().getCache().remove(cacheKey);
        this.getRequestQueue().add(request);
    }


    /**
     * Cancels the queued requests that carry this tag.
     */
    public final void cancelAll(final String tag) {
        this.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Compared as tag.equals, so the tag passed in must not be null; requests without
                // a tag never match.
                return tag.equals(request.getTag());
            }
        });
    }


    final class CachedStringRequest extends StringRequest {

        Map<String, String> params;
        long cacheMinutes;
        String cacheKey;

        public CachedStringRequest(String url, Map<String, String> params, String cacheKey, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // With POST, Volley sends the map from getParams as the request body.
            super(Method.POST, url, listener, errorListener);

            this.params = params;
            // Always 0 here, so in parseNetworkResponse both expiry times equal now. With 5 they would be
            // now+300000 and now+600000 ms.
            this.cacheMinutes = 0;
            this.cacheKey = cacheKey;
        }


        @Override
        protected final Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body with the platform default charset rather than any charset in
                // the response headers.
                String parsedString = new String(response.data);
                long now = System.currentTimeMillis();
                Map<String, String> responseHeaders = response.headers;
                String dateHeader = responseHeaders.get("Date");
                // With no Date header the server date is stored as 0.
                long serverDate = dateHeader != null ? HttpHeaderParser.parseDateAsEpoch(dateHeader) : 0L;
                String eTag = responseHeaders.get("ETag");

                // Cache entry goes stale after cacheMinutes and expires after twice that
                Cache.Entry entry = new Cache.Entry();
                entry.data = response.data;
                entry.etag = eTag;
                entry.softTtl = 60L * cacheMinutes * 1000L + now;
                entry.ttl = cacheMinutes * 2L * 60L * 1000L + now;
                entry.serverDate = serverDate;
                entry.responseHeaders = responseHeaders;

                return Response.success(parsedString, entry);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the entry becomes a VolleyError, which reaches the
                // error listener.
                return Response.error(new VolleyError("Error parsing network response"));
            }

        }

        @Override
        public final String getCacheKey() {
            return this.cacheKey;
        }

        @Override
        protected final Map<String, String> getParams() throws AuthFailureError {
            return this.params;
        }
    }

}
