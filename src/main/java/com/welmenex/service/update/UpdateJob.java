/*
 * Trigger job that, each time it runs, queues a one-off "check_update" job, which JobFactory maps
 * to UpdateChecker.
 */
package com.welmenex.service.update;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.welmenex.service.job.PeriodicJob;

public final class UpdateJob extends PeriodicJob {
    @Override
    public final Job.Result onRunJob(Job.Params params) {
        // schedules the update check; it needs a connected network
        JobRequest.Builder builder = new JobRequest.Builder("check_update").setExecutionWindow(1L, 21600000L);
        // The window runs from 1 ms to 21600000 ms, which is six hours. Update-current replaces a
        // pending check with the same tag, so repeated triggers do not pile up. Enforced
        // requirements hold the job until a network is connected.
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setRequirementsEnforced(true);
        builder.setUpdateCurrent(true).build().schedule();
        return Job.Result.SUCCESS;
    }
}
