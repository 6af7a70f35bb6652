package com.welmenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the stand-in server on a free loopback port and points the app's three APIs at it. */
public final class TestServer {

    public static StandInServer start() {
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
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                while (!main.isIdle()) {
                    main.runOneTask();
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }

    /** Runs the scheduled job with this tag the way android-job runs it: created by tag, then run. */
    public static Job.Result runJob(String tag) {
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        return new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), request.getJobId())
                .executeJobRequest(request, null);
    }
}
