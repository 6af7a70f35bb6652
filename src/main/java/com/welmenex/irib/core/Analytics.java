/*
 * Sends each screen visit to Answers as a custom "Screen" event, with the given screen as its
 * "name" attribute.
 */
package com.welmenex.irib.core;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public final class Analytics {

    /**
     * Reports that the user has been on this screen.
     */
    public static void trackScreen(Context context, String screen) {
        Answers.getInstance().logCustom(new CustomEvent("Screen").putCustomAttribute("name", screen));
    }
}
