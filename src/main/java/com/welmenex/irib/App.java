/*
 * Runs once per process before any activity: the saved language is applied first, then
 * AppBootstrap is started with the client key. The two static helpers pass the version code
 * through from AppBootstrap and read the app name from resources.
 */
package com.welmenex.irib;

import android.app.Application;
import android.content.Context;

import com.welmenex.AppBootstrap;
import com.welmenex.mobiletv.Namaz.R;

/**
 * The app's start: sets up the service layer (jobs, update check) before any screen opens.
 */
public class App extends Application {

    // The client key this app sends to the servers ("code" and "clientCode")
    public static final String CLIENT_KEY = "Namaz";

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.applySavedLocale(this);
        AppBootstrap.init(this, CLIENT_KEY);
    }

    public static int getVersionCode() {
        return AppBootstrap.getVersionCode();
    }

    /**
     * The name is read from the given context's resources, so it comes in that context's language.
     */
    public static String getAppLabel(Context context) {
        return context.getString(R.string.app_name);
    }
}
