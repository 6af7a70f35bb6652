/*
 * Maps the job tags used with the job library to new job instances, passing in values from
 * AppBootstrap where a job needs them. An unknown tag yields null. The tags here must match the
 * strings used when scheduling, for example "check_update" in UpdateJob.
 */
package com.welmenex.service.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.welmenex.AppBootstrap;
import com.welmenex.service.pull.PullSyncJob;
import com.welmenex.service.pull.PullSyncScheduler;
import com.welmenex.service.update.UpdateChecker;
import com.welmenex.service.update.UpdateJob;

public final class JobFactory implements JobCreator {
    @Override
    public final Job create(String tag) {
        // The returned instance is discarded; the call runs before any of the static AppBootstrap
        // getters below.
        AppBootstrap.getInstance();
        switch (tag) {
            case "pull_sync_trigger":
                return new PullSyncScheduler();
            case "pull_sync":
                return new PullSyncJob(AppBootstrap.getServiceId(), AppBootstrap.getVersionCode());
            case "update_trigger":
                return new UpdateJob();
            case "check_update":
                return new UpdateChecker(AppBootstrap.getClientKey(), AppBootstrap.getVersionCode());
        }
        return null;
    }
}
