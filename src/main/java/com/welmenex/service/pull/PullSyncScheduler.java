/*
 * Periodic job that, on each run, schedules one pull_sync job that needs a network connection and
 * runs within two hours. setUpdateCurrent replaces a pending request with the same tag rather than
 * adding a second one.
 */
package com.welmenex.service.pull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.welmenex.service.job.PeriodicJob;

public final class PullSyncScheduler extends PeriodicJob {

    @Override
    public final Job.Result onRunJob(Job.Params params) {
        // One "pull_sync" job, run within the next two hours (7200000 ms).
        JobRequest.Builder builder = new JobRequest.Builder("pull_sync")
                .setExecutionWindow(1L, 7200000L);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setRequirementsEnforced(true);
        builder.setUpdateCurrent(true).build().schedule();
        return Job.Result.SUCCESS;
    }

}
