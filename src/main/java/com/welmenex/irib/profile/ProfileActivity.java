/*
 * Chooses which profile page to show: from the saved state or, on first start, the intent extras,
 * after which a deep-link URI can override it. The page is shown through replaceFragment, which
 * records currentPage and swaps a tagged fragment into the container. Login pages use
 * LoginOtpFragment and the profile page uses ProfileFragment; the fragments call back through
 * ProfileListener. ProfileFetcher results arrive by request code in onResponse or onLoadFailed. A
 * successful credit purchase (request 100) rewrites the intent and recreates the activity.
 */
package com.welmenex.irib.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.SplashActivity;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.core.ProfileFetcher;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.mobiletv.Namaz.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the login, profile and edit-profile fragments.
 */
public class ProfileActivity extends BetterActivity implements ProfileFetcher.Listener, ProfileListener {

    /**
     * Fragment tags, indexed by ProfilePage ordinal; replaceFragment uses them to find an existing
     * fragment to reuse.
     */
    private static final String[] pageNames = new String[]{"login", "register", "profile", "forgetPass", "edit"};

    /*
     * Set by the profile/addcredit deep link
     */
    private boolean addCreditRequested;

    /**
     * The addcredit link's "next" query value; onActivityResult only acts on the value "fsub".
     */
    private String nextUrl;

    /**
     * Set from the otp host's path segment (otp/1234 gives "1234"), or from the web host's "otp"
     * query parameter. It is handed to LoginOtpFragment as "initialOtp".
     */
    private String initialOtp;
    /**
     * From the launch extras, 0 when absent; passed to LoginOtpFragment as an argument.
     */
    private int loginReasonResId;
    /**
     * Page last given to replaceFragment; saved across recreation and checked by a login response.
     */
    ProfilePage currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        currentPage = ProfilePage.PAGE_PROFILE;

        if (savedInstanceState != null) {
            currentPage = (ProfilePage) savedInstanceState.getSerializable("initialPage");
        } else {
            Bundle extras = getIntent().getExtras();
            // Extras without a page keep the profile page.
            if (extras != null) {
                if (extras.containsKey("initialProfilePage"))
                    currentPage = (ProfilePage) extras.getSerializable("initialProfilePage");
                loginReasonResId = extras.getInt("loginReasonResId");
            }
        }

        Uri data = getIntent().getData();
        if (data != null) {
            String host = data.getHost();
            String path = data.getPath();
            // The URI host picks the page; for example an "otp/1234" link shows the login page and
            // hands "1234" to the login fragment.
            if (host.equals("login"))
                currentPage = ProfilePage.PAGE_LOGIN;
            else if (host.equals("profile")) {
                currentPage = ProfilePage.PAGE_PROFILE;
                if (path.contains("/addcredit")) {
                    addCreditRequested = true;
                    nextUrl = data.getQueryParameter("next");
                }
            } else if (host.equals("otp")) {
                currentPage = ProfilePage.PAGE_LOGIN;
                initialOtp = data.getLastPathSegment();
            } else if (host.equals("register"))
                currentPage = ProfilePage.PAGE_REGISTER;
            else if (host.equals("media.example")) {
                // Only the exact path "/otp/" counts for this host, and its pin comes from the
                // "otp" query parameter.
                if (path.equals("/otp/")) {
                    currentPage = ProfilePage.PAGE_LOGIN;
                    initialOtp = data.getQueryParameter("otp");
                }
            }

            // A subscribe link, by host "fsub" or path "/fsub", forces the profile page; the
            // purchase is posted so it starts after onCreate returns, and only if the user is
            // logged in.
            boolean fromSubscribe = (host.equals("fsub") || (path != null && path.equals("/fsub")));
            if (fromSubscribe) {
                currentPage = ProfilePage.PAGE_PROFILE;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ProfileHelper.isLoggedIn(ProfileActivity.this))
                            PurchaseLauncher.startProviderPurchase(ProfileActivity.this, 404925, 0);
                    }
                });

            }
        }

        switch (currentPage) {
            case PAGE_LOGIN:
                showPage(ProfilePage.PAGE_LOGIN);
                break;
            // Register links show the same login fragment, with currentPage set to PAGE_LOGIN.
            case PAGE_REGISTER:
                showPage(ProfilePage.PAGE_LOGIN);
                break;
            case PAGE_PROFILE:
                // A signed-out user gets the login fragment while currentPage stays PAGE_PROFILE,
                // so a later login response (code 1) shows the profile instead of finishing.
                if (ProfileHelper.isLoggedIn(this))
                    showProfilePage();
                else
                    showPage(ProfilePage.PAGE_PROFILE);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("initialPage", currentPage);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // recreate() runs onCreate again with this intent; it passes saved state, so the saved
        // page is read first, and an "fsub" link then forces the profile page and the purchase.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            addCreditRequested = false;
            Intent newIntent = getIntent();
            newIntent.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
            if ("fsub".equals(nextUrl))
                newIntent.setData(Uri.parse("mobile-tv://fsub"));
            else
                newIntent.setData(null);
            setIntent(newIntent);
            recreate();
        }
    }

    private void replaceFragment(ProfilePage currentPage, ProfilePage tag, ProfileBaseFragment fragment,
                                 String title, int inAnim, int outAnim) {
        // Recorded before the transaction; a swap that comes after the state was saved is still
        // committed, so the page shown follows currentPage.
        this.currentPage = currentPage;

        FragmentManager fm = getSupportFragmentManager();
        // A fragment already present under the tag is reused in place of the new one.
        ProfileBaseFragment tempFragment = (ProfileBaseFragment) fm.findFragmentByTag(pageNames[tag.ordinal()]);

        fragment = tempFragment != null ? tempFragment : fragment;

        try {
            // Reassigned on every swap because ProfileBaseFragment.onDestroyView() clears it.
            fragment.profileListener = this;
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(inAnim, outAnim);
            fragmentTransaction.replace(R.id.container, fragment, pageNames[tag.ordinal()]);
            fragmentTransaction.commitAllowingStateLoss();

            setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ProfileFetcher.Listener methods
     */
    @Override
    public void onResponse(final int requestCode, final JSONObject data) {
        // Request codes: 0 sign-up, 1 login, 4 back to login, 5 profile edit.
        switch (requestCode) {
            case 0:
                // registered
                try {
                    showPage(ProfilePage.PAGE_LOGIN);
                    AnalyticsEvents.logSignUp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // logged in
                try {
                    ProfileHelper.saveUser(this, data);
                    AnalyticsEvents.logLogin(true);
                    if (currentPage == ProfilePage.PAGE_PROFILE)
                        showProfilePage();
                    else {
                        // Any other page finishes with result code 1.
                        setResult(1);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    showPage(ProfilePage.PAGE_LOGIN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                // profile edited
                try {
                    showProfilePage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /*
     * ProfileListener
     */
    @Override
    public void showPage(ProfilePage page) {
        // Every page request shows LoginOtpFragment under the login tag; page only sets
        // currentPage.
        ProfileBaseFragment fragment = new LoginOtpFragment();

        Bundle args = new Bundle();
        args.putInt("loginReasonResId", loginReasonResId);
        args.putString("initialOtp", initialOtp);
        fragment.setArguments(args);

        replaceFragment(page, ProfilePage.PAGE_LOGIN, fragment, getString(R.string.profile_login_title),
                R.anim.slide_from_left, R.anim.push_to_right);
    }

    @Override
    public void closeToSplash() {
        finish();
        startActivity(new Intent(this, SplashActivity.class));
    }

    @Override
    public void showProfilePage() {
        // Hides the keyboard from whichever view has focus before the profile fragment replaces
        // the form.
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

        ProfileFragment fragment = new ProfileFragment();
        // The add-credit flag is used once; clearing it makes later profile swaps open normally.
        if (addCreditRequested) {
            addCreditRequested = false;
            Bundle args = new Bundle();
            args.putBoolean("initialProfileAddCredit", true);
            fragment.setArguments(args);
        }
        replaceFragment(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_PROFILE, fragment,
                getString(R.string.title_profile), R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void showEditProfile() {
        replaceFragment(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_EDIT, new ProfileEditFragment(),
                getString(R.string.profile_edit_title), R.anim.slide_from_right, R.anim.push_to_left);
    }

    @Override
    public void updateProfile(String name, int birthYear, boolean isMale) {
        Map<String, String> params = new HashMap<>();
        SharedPreferences userPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);

        params.put("user", userPrefs.getString("id", "0"));
        params.put("token", userPrefs.getString("_token", "0"));

        params.put("name", name);
        params.put("birthyear", String.valueOf(birthYear));
        // Gender is "1" for male and "2" otherwise; a missing user id or token is sent as "0".
        params.put("gender", isMale ? "1" : "2");

        // Request code 5 comes back to onResponse, which shows the profile page on success.
        new ProfileFetcher(this, params, 5, this)
                .send("ProfileUtils");
    }

    @Override
    public boolean onLoadFailed(final int requestId) {
        switch (requestId) {
            case 0:
                // Requests 0 and 1 log a failed sign-up or login. Every request returns false.
                AnalyticsEvents.logSignUp(false);
                break;
            case 1:
                AnalyticsEvents.logLogin(false);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public void onLoginRequired(final int type) {
        // Type 6 restarts the whole app process; any other type shows the login page.
        if (type == 6)
            ProcessPhoenix.triggerRebirth(this);
        else
            showPage(ProfilePage.PAGE_LOGIN);
    }

    @Override
    protected void onStop() {
        Analytics.trackScreen(this, getRequestTag());
        super.onStop();
    }

    @Override
    public void fetchProfile() {
        new ProfileFetcher(this, ProfileHelper.addAuthParams(this, null), 6, this)
                .send("ProfileUtils");
    }
}
