/*
 * Checks that cancelling by tag reaches only one context. Two activities each send an ApiRequest
 * with the same shared request tag, and then only the first one is cancelled through
 * RequestManager.cancelAll. The callbacks record which screen got an answer, so the list must hold
 * only the staying screen. Unlike the other tests, this one starts and stops its own server.
 */
package com.welmenex.main;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welmenex.TestServer;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.RequestManager;

import ir.yrajabi.BetterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTagTest {

    /** Every screen sends with the same tag; a screen that stops cancels only what it sent. */
    @Test
    public void stoppingAScreenCancelsOnlyItsOwnRequests() {
        StandInServer server = TestServer.start();
        List<String> answered = new ArrayList<>();
        Activity leaving = null;
        for (String screen : new String[]{"leaving", "staying"}) {
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            // Only the first activity built is kept as the one to cancel.
            if (leaving == null) leaving = activity;
            // Both screens send request id 8 with empty parameters; the callback only records
            // answers, and its failure methods return true.
            new ApiRequest(activity, new HashMap<>(), 8, new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(int requestId, JSONObject response) {
                    answered.add(screen);
                }

                @Override
                public boolean onRequestFailed(int requestId, boolean usedDiskCache) {
                    return true;
                }

                @Override
                public boolean onConnectionError(int requestId) {
                    return true;
                }
            }, false).execute(BetterActivity.getRequestTag(), false, 0);
        }
        // The cancel comes before any answer is awaited, so the leaving screen's request is still
        // pending when it is cancelled.
        RequestManager.cancelAll(leaving, BetterActivity.getRequestTag());
        await(() -> !answered.isEmpty());
        await(() -> true);
        assertEquals(List.of("staying"), answered);
        server.stop();
    }
}
