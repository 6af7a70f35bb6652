package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmenex.account.AccountUtils;
import com.welmenex.mobiletv.Namaz.R;

/**
 * Profile navigation helpers on top of AccountUtils.
 */
public final class ProfileHelper extends AccountUtils {

    public static final class LoginReason {
        public static final int CODE_ONE = 1;
        public static final int CODE_TWO = 2;
        public static final int CODE_THREE = 3;
        public static final int CODE_FOUR = 4;
        public static final int CODE_FIVE = 5;
        public static final int CODE_SIX = 6;
        public static final int CODE_SEVEN = 7;
        public static final int CODE_EIGHT = 8;
        public static final int CODE_NINE = 9;
        private static final int[] codes = new int[]{CODE_ONE,CODE_TWO,CODE_THREE,CODE_FOUR,CODE_FIVE,CODE_SIX,CODE_SEVEN,CODE_EIGHT,CODE_NINE};

        public static int[] getCodes() {
            // Returns a copy so callers cannot change the shared array.
            return codes.clone();
        }

        protected LoginReason() {
        }
    }

    public enum ProfilePage {
        PAGE_LOGIN,
        PAGE_REGISTER,
        PAGE_PROFILE,
        PAGE_FORGETPASS,
        PAGE_EDIT
    }

    public static boolean isHighLevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", 0);
        // A missing level reads as 0, so an unknown account is never high level. The threshold is
        // 10 inclusive.
        return prefs.getInt("level", 0) >= 10;
    }

    public static void startProfileActivity(Activity activity, int loginReason, int requestCode) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // Login is the default page. Only CODE_ONE switches to the profile page. CODE_TWO,
        // CODE_NINE and unknown codes open login with no reason text.
        intent.putExtra("initialProfilePage", ProfilePage.PAGE_LOGIN);

        switch (loginReason) {
            case LoginReason.CODE_ONE:
                intent.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
                break;

            case LoginReason.CODE_THREE: // product buy
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_buy_product);
                break;

            case LoginReason.CODE_FOUR: // product comment
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_review);
                break;

            case LoginReason.CODE_FIVE: // person like
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_like_person);
                break;

            case LoginReason.CODE_SIX: // product favorite
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_fav_product);
                break;

            case LoginReason.CODE_SEVEN: // product competition
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_competition_submit);
                break;

            case LoginReason.CODE_EIGHT: // enter code
                intent.putExtra("loginReasonResId", R.string.profile_login_reason_giftcode_submit);
                break;

        }


        // A requestCode of 0 means no result is expected, so a plain start is used.
        if (requestCode == 0) activity.startActivity(intent);
        else activity.startActivityForResult(intent, requestCode);
    }
}
