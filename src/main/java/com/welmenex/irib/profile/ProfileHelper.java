/*
 * Profile helpers layered on AccountUtils. LoginReason holds the int codes callers pass when they
 * need a sign-in, and ProfilePage names the pages the profile screen can show. isHighLevel reads
 * the stored user level. startProfileActivity turns a reason code into ProfileActivity extras: a
 * starting page and, for some reasons, a string resource that explains why login is asked for.
 */
package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmenex.account.AccountUtils;
import com.welmenex.mobiletv.Namaz.R;

public final class ProfileHelper extends AccountUtils {

    public static final class LoginReason {
        public static final int PROFILE = 1;
        public static final int CODE_TWO = 2;
        public static final int WATCH_PRODUCT = 3;
        public static final int REVIEW = 4;
        public static final int LIKE = 5;
        public static final int FAVORITE_PRODUCT = 6;
        public static final int COMPETITION = 7;
        public static final int GIFT_CODE = 8;
        public static final int CODE_NINE = 9;
        /**
         * Holds all nine reason constants from 1 to 9, in order.
         */
        private static final int[] codes = new int[]{PROFILE,CODE_TWO,WATCH_PRODUCT,REVIEW,LIKE,FAVORITE_PRODUCT,COMPETITION,GIFT_CODE,CODE_NINE};

        public static int[] getCodes() {
            // Returns a copy, so callers cannot change the internal array.
            return codes.clone();
        }

        /**
         * Protected, so only subclasses can create instances; callers use the static constants.
         */
        protected LoginReason() {
        }
    }

    /**
     * The chosen value is passed as the enum itself in the "initialProfilePage" extra.
     */
    public enum ProfilePage {
        PAGE_LOGIN,
        PAGE_REGISTER,
        PAGE_PROFILE,
        PAGE_FORGETPASS,
        PAGE_EDIT
    }

    /**
     * Reads "level" from the private "user" preferences. With no stored user it counts as 0, so
     * the result is false; levels 10 and above return true.
     */
    public static boolean isHighLevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return prefs.getInt("level", 0) >= 10;
    }

    public static void startProfileActivity(Activity activity, int loginReason, int requestCode) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // Login is the default page. Only PROFILE switches to the profile page. CODE_TWO,
        // CODE_NINE and unknown codes open login with no reason text.
        intent.putExtra("initialProfilePage", ProfilePage.PAGE_LOGIN);

        // For example, REVIEW (4) keeps the login page and adds the review reason text, while
        // PROFILE (1) replaces the page with the profile page and adds no reason.
        switch (loginReason) {
            case LoginReason.PROFILE:
                intent.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
                break;

            case LoginReason.WATCH_PRODUCT: // product buy
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_buy_product);
                break;

            case LoginReason.REVIEW: // product comment
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_review);
                break;

            case LoginReason.LIKE: // person like
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_like_person);
                break;

            case LoginReason.FAVORITE_PRODUCT: // product favorite
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_fav_product);
                break;

            case LoginReason.COMPETITION: // product competition
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_competition_submit);
                break;

            case LoginReason.GIFT_CODE: // enter code
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_giftcode_submit);
                break;

        }


        // A request code of 0 starts the activity with no result expected; any other value starts
        // it for a result with that code.
        if (requestCode == 0) activity.startActivity(intent);
        else activity.startActivityForResult(intent, requestCode);
    }
}
