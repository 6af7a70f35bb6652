package com.welmenex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welmenex.resources.AppResources;

/**
 * a collection of market handling utility functions
 */
public final class MarketLauncher {
    /**
     * open the review page of this app in the given market, falling back to Google Play
     *
     * @param context the context used to start the activity
     * @param marketIndex index of the market in the market arrays
     */
    public static void launchMarket(Context context, int marketIndex) {
        String packageName = context.getPackageName();
        // marketIndex must be 0 to 4 here; other values throw before the try is reached.
        Intent marketIntent = new Intent(marketActions[marketIndex]);
        marketIntent.setData(Uri.parse(String.format(marketReviewUrls[marketIndex], packageName)));
        try {
            context.startActivity(marketIntent);
        } catch (Exception e) {
            openPlayStorePage(context);
        }
    }

    public static boolean isBazaarInstalled(Context context) {
        boolean found = true;
        try {
            PackageManager pm = context.getPackageManager();
            // Index 0 is Bazaar; the lookup throws NameNotFoundException when it is absent.
            pm.getApplicationInfo(marketPackages[0], 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * open the Google Play page of this app
     *
     * @param context the context used to start the activity
     */
    public static void openPlayStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            // Failure is only logged; there is no further fallback.
            ex.printStackTrace();
        }
    }

    /**
     * Entry order must match across marketPackages, marketActions, marketReviewUrls and
     * marketNames.
     */
    public static final String[] marketPackages = {
        "com.farsitel.bazaar", "com.ada.market", "ir.mservices.market", "net.jhoobin.jhub", "ir.tgbs.android.iranapp"
    };
    /**
     * Has a sixth entry for Google Play beyond the five markets.
     */
    public static final String[] marketUrls = {
        "https://cafebazaar.ir/app/%s",
        "cando://details?id=%s",
        "http://myket.ir/app/%s",
        "parshub://search?q=%s",
        "http://iranapps.ir/apps/details/%s",
        "https://play.google.com/store/apps/details?id=%s"
    };
    public static final String[] marketActions = {
        Intent.ACTION_EDIT,
        Intent.ACTION_VIEW,
        Intent.ACTION_VIEW,
        Intent.ACTION_VIEW,
        Intent.ACTION_VIEW
    };
    public static final String[] marketReviewUrls = {
        "bazaar://details?id=%s",
        "cando://leave-review?id=%s",
        "myket://comment?id=%s",
        "parshub://comment?q=%s",
        "http://iranapps.ir/apps/details/%s"
    };
    public static int[] marketNames= {
        AppResources.StringIds.market_bazaar, AppResources.StringIds.market_cando, AppResources.StringIds.market_myket,
        AppResources.StringIds.market_parshub, AppResources.StringIds.market_iranapps
    };
}
