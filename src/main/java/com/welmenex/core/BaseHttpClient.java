package com.welmenex.core;

import android.content.Context;

import com.android.a.a.e;
import com.android.a.a.g;
import com.android.a.a.i;
import com.android.a.d;
import com.android.a.k;
import com.android.a.l;
import com.android.a.m;
import com.android.a.r;

import java.io.File;
import java.util.Map;

public class BaseHttpClient {

    public File cacheDir;
    private l requestQueue;


    /**
     * cacheDir must be set before getRequestQueue, which reads it.
     */
    public BaseHttpClient(Context instance) {
        this.cacheDir = instance.getCacheDir();
        this.requestQueue = getRequestQueue();
    }


    /**
     * Built once and reused on later calls. The size argument is 10 * 1024 * 1024 = 10485760.
     */
    private l getRequestQueue() {
        if (this.requestQueue == null) {
            com.android.a.a.c_2 cache = new com.android.a.a.c_2(this.cacheDir, 10 * 1024 * 1024);

            com.android.a.a.a_2 network = new com.android.a.a.a_2(new g());

            this.requestQueue = new l(cache, network, (byte) 0);

            this.requestQueue.a();
        }

        return this.requestQueue;
    }



    public final void enqueue(String url, Map<String, String> params,
                              String tag, String optionalCacheKey,
                              m.b_2<String> listener, m.a_2 errorListener) {

        // The constructor takes optionalCacheKey as its tag, which a() returns. The tag argument
        // goes separately into field l.
        k request = new CachedStringRequest(url, params, optionalCacheKey, listener, errorListener);
        request.l = tag;
        request.j = new d(10000);
        this.getRequestQueue().d.b(optionalCacheKey);
        this.getRequestQueue().a(request);
    }


    final class CachedStringRequest extends i {

        Map<String, String> headers;
        long cacheMinutes;
        String tag;

        public CachedStringRequest(String url, Map<String, String> params, String tag, m.b_2<String> listener, m.a_2 errorListener) {
            super(1, url, listener, errorListener);

            this.headers = params;
            // Always 0 here, so in a() both expiry times equal now. With 5 they would be
            // now+300000 and now+600000 ms.
            this.cacheMinutes = 0;
            this.tag = tag;
        }


        @Override
        protected final m<String> a(com.android.a.i response) {
            try {
                // Decodes with the platform default charset, whatever the response headers say.
                String parsedString = new String(response.b);
                long cacheMinutes = this.cacheMinutes;
                long now = System.currentTimeMillis();
                Map<String, String> responseHeaders = response.c;
                String dateHeader = responseHeaders.get("Date");
                // Without a Date header, the stored server date is 0.
                long serverDate = dateHeader != null ? e.a(dateHeader) : 0L;
                String eTag = responseHeaders.get("ETag");

                // Cache entry goes stale after cacheMinutes and expires after twice that
                com.android.a.b_2.a_2 entry = new com.android.a.b_2.a_2();
                entry.a = response.b;
                entry.b = eTag;
                entry.f = 60L * cacheMinutes * 1000L + now;
                entry.e = cacheMinutes * 2L * 60L * 1000L + now;
                entry.c = serverDate;
                entry.g = responseHeaders;

                return m.a(parsedString, entry);

            } catch (Exception e) {
                e.printStackTrace();
                return m.a(new r("Error parsing network response"));
            }

        }

        @Override
        public final String a() {
            return this.tag;
        }

        @Override
        protected final Map<String, String> d() {
            return this.headers;
        }
    }

}
