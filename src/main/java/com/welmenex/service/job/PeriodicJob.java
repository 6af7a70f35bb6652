package com.welmenex.service.job;

import com.evernote.android.job.a.e;
import com.evernote.android.job.a_2;
import com.evernote.android.job.i;

import java.util.concurrent.TimeUnit;

public class PeriodicJob extends a_2 {
    // Schedules a periodic job; the period is in minutes, the flex is five minutes.
    public static void schedule(String tag, int period) {
        i.b_2 builder = new i.b_2(tag);
        // With period 60, the interval is 3,600,000 ms. The flex is always 300,000 ms.
        long intervalMs = TimeUnit.MINUTES.toMillis(period);
        long flexMs = TimeUnit.MINUTES.toMillis(5L);
        builder.g = e.a(intervalMs, i.a(), Long.MAX_VALUE, "intervalMs");
        builder.h = e.a(flexMs, i.b(), builder.g, "flexMs");
        i.b_2 request = builder.a();
        request.q = true;
        request.b().e();
    }

    @Override
    public a_2.b_2 a() {
        return a_2.b_2.SUCCESS;
    }
}
