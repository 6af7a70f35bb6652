package com.welmenex.service.pull;

import com.evernote.android.job.i;
import com.welmenex.service.job.PeriodicJob;

public final class PullSyncScheduler extends PeriodicJob {

    @Override
    protected final com.evernote.android.job.a_2.b_2 a() {
        // Periodic "pull_sync" job; 7200000 ms is two hours.
        i.b_2 builder = new i.b_2("pull_sync")
                .a(1L, 7200000L);
        builder.m = i.c_2.CONNECTED;
        builder.i_3 = true;
        i.b_2 updatedBuilder = builder.a();
        updatedBuilder.q = true;
        updatedBuilder.b().e();
        return com.evernote.android.job.a_2.b_2.SUCCESS;
    }

}
