/*
 * Gives the service layer the app's resource ids through its own constants, grouped in nested
 * classes for strings, drawables and mipmaps. Each constant takes its value from a field of R, so
 * code that reads AppResources gets the ids that this build's R holds.
 */
package com.welmenex.resources;

import com.welmenex.mobiletv.Namaz.R;

/**
 * The app's resource ids that the service layer reads, grouped by kind.
 */
public final class AppResources {

    /**
     * Text ids for the toasts, a network message, the update notification's title and content, and
     * the market_ entries.
     */
    public static final class StringIds {
        public static final int toast_please_wait = R.string.toast_please_wait;
        public static final int toast_no_internet = R.string.toast_no_internet;
        public static final int network_null_response = R.string.network_null_response;
        public static final int notification_update_notify_title = R.string.notification_update_notify_title;
        public static final int notification_update_notify_content = R.string.notification_update_notify_content;
        public static final int market_bazaar = R.string.market_bazaar;
        public static final int market_cando = R.string.market_cando;
        public static final int market_myket = R.string.market_myket;
        public static final int market_parshub = R.string.market_parshub;
        public static final int market_iranapps = R.string.market_iranapps;
    }

    public static final class DrawableIds {
        /**
         * Icon ids for the notifications that the service layer posts.
         */
        public static final int ic_notification = R.drawable.ic_notification;
        public static final int ic_notification_update = R.drawable.ic_notification_update;
    }

    public static final class MipmapIds {
        public static final int ic_launcher = R.mipmap.ic_launcher;
    }
}
