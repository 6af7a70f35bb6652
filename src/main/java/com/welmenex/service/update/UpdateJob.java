package com.welmenex.service.update;

import com.evernote.android.job.a_2;
import com.evernote.android.job.i;
import com.welmenex.service.job.PeriodicJob;

/**
 * Runs under "update_trigger", and each run schedules the "check_update" job that UpdateChecker
 * performs.
 */
public final class UpdateJob extends PeriodicJob {
    @Override
    public final a_2.b_2 a() {
        // schedules the update check; it needs a connected network
        i.b_2 builder = new i.b_2("check_update").a(1L, 21600000L);
        builder.m = i.c_2.CONNECTED;
        builder.i_3 = true;
        i.b_2 request = builder.a();
        request.q = true;
        request.b().e();
        return a_2.b_2.SUCCESS;
    }
}
