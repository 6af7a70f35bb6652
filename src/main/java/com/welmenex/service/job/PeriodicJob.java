package com.welmenex.service.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class PeriodicJob extends Job {
    // Schedules a periodic job; the period is in minutes, the flex is five minutes.
    public static void schedule(String tag, int period) {
        JobRequest.Builder builder = new JobRequest.Builder(tag);
        // With period 60, the interval is 3,600,000 ms. The flex is always 300,000 ms.
        long intervalMs = TimeUnit.MINUTES.toMillis(period);
        long flexMs = TimeUnit.MINUTES.toMillis(5L);
        builder.setPeriodic(intervalMs, flexMs);
        builder.setUpdateCurrent(true).build().schedule();
    }

    @Override
    public Job.Result onRunJob(Job.Params params) {
        return Job.Result.SUCCESS;
    }
}
