package com.welmenex;

import android.content.Context;

import com.evernote.android.job.JobManager;
import com.welmenex.service.job.JobFactory;
import com.welmenex.service.pull.PullSyncScheduler;
import com.welmenex.service.update.UpdateChecker;
import com.welmenex.service.update.UpdateJob;

/**
 * Holds the settings the rest of the app reads through static getters; init must run before any
 * request is sent.
 */
public class AppBootstrap {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile AppBootstrap instance;

    private static String clientKey;
    private static int serviceId;
    private static int versionCode;


    private AppBootstrap() {
    }

    public static AppBootstrap getInstance() {
        if (instance == null) {
            synchronized(AppBootstrap.class) {
                if (instance == null) {
                    instance = new AppBootstrap();
                }
            }
        }

        return instance;
    }


    /**
     * Until this runs, getClientKey returns null and the other getters return 0.
     */
    public static void init(Context context, String clientKey) {

        // Initialize shared variables
        AppBootstrap.clientKey = clientKey;
        AppBootstrap.serviceId = 16;
        AppBootstrap.versionCode = 706;

        // Initializing job manager
        JobManager jobManager = JobManager.create(context);

        // Register the job creator with the job manager
        JobFactory jobFactory = new JobFactory();
        jobManager.addJobCreator(jobFactory);

        // Schedule auto-sync
        PullSyncScheduler.schedule("pull_sync_trigger", 120);

        // Schedule update check
        UpdateJob.schedule("update_trigger", 60 * 6);

        // Check for an update once at startup
        new UpdateChecker(clientKey, versionCode).check(context);

    }

    public static String getClientKey() {
        return clientKey;
    }

    public static int getServiceId() {
        return serviceId;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * The API addresses, each a format for the endpoint; the system properties point them at
     * another server.
     */
    public static String getAccountUrl() {
        return System.getProperty("welmenex.account.url", "https://account.example/api/%s");
    }

    public static String getServiceUrl() {
        return System.getProperty("welmenex.service.url", "https://service.example/api/%s");
    }

    public static String getMediaUrl() {
        return System.getProperty("welmenex.media.url", "https://media.example/api/%s");
    }
}
