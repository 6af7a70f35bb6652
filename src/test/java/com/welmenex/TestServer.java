/*
 * Sets up the app's network side for tests. start runs a StandInServer on a port the system picks
 * and sets the welmenex.<api>.url properties to point at it. await drives the Robolectric main
 * looper until a condition holds. logIn chains the two account calls through await, and runJob
 * runs a scheduled android-job job directly.
 */
package com.welmenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.welmenex.account.AccountRequest;
import com.welmenex.account.AccountUtils;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the stand-in server on a free loopback port and points the app's three APIs at it. */
public final class TestServer {

    public static StandInServer start() {
        // Port 0 asks the system for a free port; server.url then gives each API's address on that
        // port.
        StandInServer server = StandInServer.start(0);
        for (String api : new String[]{"account", "service", "media"}) {
            System.setProperty("welmenex." + api + ".url", server.url(api));
        }
        return server;
    }

    /**
     * Lets the main looper run until the condition holds, while the requests go over the network.
     * Its tasks run a millisecond apart, as on a device (notification ids are taken from the clock).
     */
    public static void await(BooleanSupplier condition) {
        // The limit is checked at the top of each round, so the looper always runs one round
        // before the condition is first read, and a condition met in the last round before the
        // limit still passes.
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The sleep gives the network threads time to post their results to the main
                // looper.
                Thread.sleep(20);
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                while (!main.isIdle()) {
                    // Running one task at a time also picks up the tasks that earlier tasks post,
                    // until the queue is empty.
                    main.runOneTask();
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }

    /** Logs the user of this mobile number in through the app's own pin login and stores it. */
    public static void logIn(StandInServer server, String mobile) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // One slot per step: a callback with request id 7 sets done[0] and one with id 8 sets
        // done[1]; any other id would index out of range.
        boolean[] done = new boolean[2];
        AccountRequest.AccountCallback callback = new AccountRequest.AccountCallback() {
            @Override
            public void onSuccess(int requestId, JSONObject result) {
                // Only the result for id 8 is saved as the user.
                if (requestId == 8) AccountUtils.saveUser(app, result);
                done[requestId - 7] = true;
            }

            @Override
            public boolean shouldRetry() {
                return false;
            }

            @Override
            public boolean onFailure(int requestId) {
                throw new AssertionError("login refused");
            }
        };
        AccountUtils.requestOtp(app, "media.example", "client", "Namaz", callback, mobile, "");
        await(() -> done[0]);
        // Sent only once the first step has answered; it takes its pin from the server for this
        // mobile number.
        AccountUtils.submitOtp(app, "media.example", "client", callback, mobile, "", server.pin(mobile), "device");
        await(() -> done[1]);
    }

    /** Runs the scheduled job with this tag the way android-job runs it: created by tag, then run. */
    public static Job.Result runJob(String tag) {
        // Takes the first request with this tag, and throws NoSuchElementException when none is
        // scheduled.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        // Runs the request through the library's common proxy and returns the job's result
        // straight to the test.
        return new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), request.getJobId())
                .executeJobRequest(request, null);
    }
}
