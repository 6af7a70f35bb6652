/*
 * Gives each installation a random UUID string, kept in the private preferences file
 * "INSTALLATION" under "id" and cached in a static field. Because the method is synchronized,
 * concurrent first calls create only one id.
 */
package com.welmenex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class InstallationId {
    private static String installationId = null;

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("INSTALLATION", Context.MODE_PRIVATE);
            String name = "id";
            String empty = "NOTSET";
            String id = sharedPreferences.getString(name, empty);
            // "NOTSET" is the default for a missing key.
            if (id.equals(empty)) {
                id = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(name, id).apply();
            }
            installationId = id;
        }
        return installationId;
    }
}
