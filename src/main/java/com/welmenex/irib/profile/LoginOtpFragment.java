/*
 * Runs the one-time-pin login screen: a ViewFlipper holds phone, email, pin and guest pages.
 * setLoginPage is the only method that switches pages; it also sets loginMode and saves the page
 * index to the "loginOtp" preferences. A valid phone or email submit saves that contact and the
 * mode to the same preferences, then calls AccountUtils.requestOtp. Its success callback (request
 * 7) opens the pin page with a 60-second resend countdown. Typing the fourth pin character reads
 * the saved contact back and calls AccountUtils.submitOtp, and its success (request 8) saves the
 * user and closes to the splash screen.
 */
package com.welmenex.irib.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.andreabaccega.widget.FormEditText;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.welmenex.account.AccountRequest;
import com.welmenex.account.AccountUtils;
import com.welmenex.account.UserProfile;
import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Handles the login to OTP (one-time-password) method of authentication.
 * 1. User is asked for email or phone number.
 * 2. A pin-code is send to their email or phone number.
 * 3. The pin is sent to the remote server for comparison of successful login.
 */
public final class LoginOtpFragment extends ProfileBaseFragment implements View.OnClickListener,
        AccountRequest.AccountCallback {
    AppCompatButton resendButton;
    CountDownTimer countDownTimer;
    EditText phoneEdit;
    FormEditText emailEdit;
    EditText pinEdit;
    TextView emailLoginLink, phoneLoginLink, guestButton;
    CircularProgressButton phoneSubmitButton;
    CircularProgressButton emailSubmitButton;
    ViewFlipper loginFlipper;
    ProgressWheel progressWheel;
    /**
     * Mode of the current or last request; it picks the page the resend button goes back to and is
     * sent by name to the analytics calls.
     */
    LoginMode loginMode = LoginMode.LOGIN_MODE_PHONE;
    /**
     * Page value (1 to 4, see LoginPage) last passed to setLoginPage; the failure and retry
     * callbacks show it again.
     */
    int loginPage = LoginPage.PAGE_PHONE;
    /**
     * Argument from the host; onCreateView treats "phone" and "email" as page names and any other
     * value of four or more characters as a pin to enter.
     */
    String initialOtp;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Defaults to "" so the length check in onCreateView works without arguments;
        // Bundle.getString with a default also gives "" when the host stored null.
        initialOtp = "";
        if (args != null)
            initialOtp = args.getString("initialOtp", "");
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the views and listeners, then either applies initialOtp or restores the saved login
     * state.
     */
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_login_otp, container, false);

        // Without this the fragment's onCreateOptionsMenu is not called and the help item is not
        // added.
        setHasOptionsMenu(true);

        phoneSubmitButton = (CircularProgressButton) rootView.findViewById(R.id.login_submit_phone_btn);
        emailSubmitButton = (CircularProgressButton) rootView.findViewById(R.id.login_submit_email_btn);
        guestButton = (TextView) rootView.findViewById(R.id.login_as_guest);

        emailLoginLink = (TextView) rootView.findViewById(R.id.login_by_email);
        phoneLoginLink = (TextView) rootView.findViewById(R.id.login_by_phone);

        phoneSubmitButton.setOnClickListener(this);
        emailSubmitButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);

        emailLoginLink.setOnClickListener(this);
        phoneLoginLink.setOnClickListener(this);

        loginFlipper = (ViewFlipper) rootView.findViewById(R.id.login_otp_layout_flipper);
        loginFlipper.setInAnimation(getActivity(), R.anim.slide_from_left);
        loginFlipper.setOutAnimation(getActivity(), R.anim.push_to_right);

        pinEdit = (EditText) rootView.findViewById(R.id.login_pincode_edit);
        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // The check runs on every change, so any edit that leaves exactly four characters
                // submits; typing a fifth does not.
                if (editable.length() == 4) {
                    progressWheel.setVisibility(View.VISIBLE);
                    SharedPreferences loginPrefs = getActivity().getSharedPreferences(
                            "loginOtp", Context.MODE_PRIVATE);
                    // Drops the saved page so a restore after an accepted pin starts without one;
                    // the failure path's setLoginPage writes it again.
                    loginPrefs.edit().remove("loginPage").apply();

                    // The mode comes from the preferences written at the submit click, so it
                    // matches the contact the pin was sent to; "mobile" is used when nothing was
                    // saved.
                    String loginModeStr = loginPrefs.getString("loginMode", "mobile");
                    if (loginModeStr.equals("mobile")) {
                        loginMode = LoginMode.LOGIN_MODE_PHONE;
                        String mobile = loginPrefs.getString("mobile", "");

                        // The phone branch sends the mobile and an empty email; the email branch
                        // below swaps them.
                        AccountUtils.submitOtp(getActivity(), "media.example",
                                "\u0646\u0645\u0627\u0632 \u0631\u0633\u0627\u0646\u0647", LoginOtpFragment.this,
                                mobile, "", pinEdit.getText().toString(), AppUtils.getDeviceId(getActivity()));
                    } else {
                        loginMode = LoginMode.LOGIN_MODE_EMAIL;
                        String email = loginPrefs.getString("email", "");

                        AccountUtils.submitOtp(getActivity(), "media.example",
                                "\u0646\u0645\u0627\u0632 \u0631\u0633\u0627\u0646\u0647", LoginOtpFragment.this,
                                "", email, pinEdit.getText().toString(), AppUtils.getDeviceId(getActivity()));
                    }
                }
            }
        });

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.login_pincode_progress);

        phoneEdit = (EditText) rootView.findViewById(R.id.login_phonenumber_edit);
        emailEdit = (FormEditText) rootView.findViewById(R.id.login_email_edit);

        // Keeps the phone digits left-to-right even in a right-to-left layout; the call exists
        // only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            phoneEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        resendButton = (AppCompatButton) rootView.findViewById(R.id.login_pincode_resend_countdown);
        resendButton.setOnClickListener(this);

        // A value of four or more characters skips the saved state. For "1234",
        // setLoginPage(PAGE_PIN) first clears the field and starts the countdown, then setText
        // fills it and afterTextChanged submits it; the reverse order would wipe the pin before it
        // is sent.
        if (initialOtp.length() >= 4)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (initialOtp.equals("phone"))
                        setLoginPage(LoginPage.PAGE_PHONE);
                    else if (initialOtp.equals("email"))
                        setLoginPage(LoginPage.PAGE_EMAIL);
                    else {
                        setLoginPage(LoginPage.PAGE_PIN);
                        pinEdit.setText(initialOtp);
                    }
                }
            }, 1000L);
        else
            restoreSavedLogin();

        return rootView;
    }

    /**
     * On various activity and fragment lifecycle events, we should return the
     * app to last state, so that user won't get bothered.
     */
    private void restoreSavedLogin() {
        SharedPreferences loginPrefs = getActivity().getSharedPreferences("loginOtp",
                Context.MODE_PRIVATE);
        String loginEmail = loginPrefs.getString("email", "");
        String loginMobile = loginPrefs.getString("mobile", "");
        UserProfile userProfile = AccountUtils.getUserProfile(getActivity());
        // Email source, in order: the saved login email, the profile email (both only if longer
        // than four characters), then the first device account name that matches
        // Patterns.EMAIL_ADDRESS.
        if (loginEmail.length() > 4)
            emailEdit.setText(loginEmail);
        else if (userProfile.email.length() > 4)
            emailEdit.setText(userProfile.email);
        else {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = new Account[0];

            // If getAccounts throws SecurityException the empty array stays, so no address is
            // filled in.
            try {
                AccountManager accountManager = AccountManager.get(getContext());
                accounts = accountManager.getAccounts();
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            String emailAddress = "";
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailAddress = account.name;
                    break;
                }
            }

            if (!emailAddress.isEmpty())
                emailEdit.setText(emailAddress);
        }

        // Only an 11-character number is reused, matching the submit check; otherwise the field
        // gets the "09" prefix to type after.
        if (loginMobile.length() == 11)
            phoneEdit.setText(loginMobile);
        else if (userProfile.mobile.length() == 11)
            phoneEdit.setText(userProfile.mobile);
        else
            phoneEdit.setText("09");

        // The stored value is the page minus one, so it indexes getPages() directly: PAGE_PIN (3)
        // was saved as 2, and pages[2] is PAGE_PIN.
        if (loginPrefs.contains("loginPage")) {
            int loginPage = loginPrefs.getInt("loginPage", 0);
            setLoginPage(LoginPage.getPages()[loginPage]);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_login_help) {
            WebActivity.start(getActivity(), "http://media.example/account_faq.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * AccountRequest listener
     */

    @Override
    public void onSuccess(final int requestId, final JSONObject data) {
        // Request 7 asks for a pin code (requestotp) and request 8 submits it (submitotp).
        if (requestId == 7) {
            // pin-code was sent
            setLoginPage(LoginPage.PAGE_PIN);
            AnalyticsEvents.logOtpRequest(loginMode.name(), true);
        } else if (requestId == 8) {
            // pin-code was accepted
            countDownTimer.cancel();
            AccountUtils.saveUser(getActivity(), data);
            AnalyticsEvents.logOtpLogin(loginMode.name(), true);
            profileListener.closeToSplash();
        }
    }

    @Override
    public boolean onFailure(final int requestId) {
        // The callback can arrive after the fragment has left its activity; setLoginPage needs
        // getActivity(), so it only runs while attached.
        if (getContext() != null && isAdded()) {
            if (requestId == 7) {
                // Showing the current phone or email page again runs revertAnimation on its submit
                // button so the user can try again.
                setLoginPage(loginPage);
                AnalyticsEvents.logOtpRequest(loginMode.name(), false);
            } else if (requestId == 8) {
                // Reopening the pin page clears the wrong pin and restarts the 60-second
                // countdown.
                setLoginPage(LoginPage.PAGE_PIN);
                AnalyticsEvents.logOtpLogin(loginMode.name(), false);
            }
        }

        return false;
    }

    @Override
    public boolean shouldRetry() {
        // Shows the current page again to reset its button, and declines the retry.
        setLoginPage(loginPage);
        return false;
    }

    /*
     * Common click event
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.login_submit_phone_btn:
                String phone = phoneEdit.getText().toString();
                // Example: "09123456789" passes; a 10-character "9123456789" or anything not
                // starting with "09" sets the error and sends nothing.
                if (!phone.startsWith("09") || phone.length() != 11) {
                    phoneEdit.setError(getResources().getText(R.string.error_phone_not_valid));
                } else {
                    SharedPreferences loginPrefs = getActivity().getSharedPreferences(
                            "loginOtp", Context.MODE_PRIVATE);
                    // Contact and mode are stored before the request because the pin watcher reads
                    // them back when the pin is typed.
                    loginPrefs.edit()
                            .putString("mobile", phoneEdit.getText().toString())
                            .apply();
                    loginPrefs.edit()
                            .putString("loginMode", "mobile")
                            .apply();

                    phoneSubmitButton.startAnimation();

                    AccountUtils.requestOtp(getActivity(), "media.example",
                            "\u0646\u0645\u0627\u0632 \u0631\u0633\u0627\u0646\u0647", "Namaz",
                            this, phoneEdit.getText().toString(), "");
                }
                break;
            case R.id.login_submit_email_btn:
                // Spaces are removed and written back into the field first, so testValidity
                // checks, and the request sends, the stripped address.
                emailEdit.setText(emailEdit.getText().toString().replace(" ", ""));

                if (emailEdit.testValidity()) {
                    SharedPreferences loginPrefs = getActivity().getSharedPreferences(
                            "loginOtp", Context.MODE_PRIVATE);
                    loginPrefs.edit()
                            .putString("email", emailEdit.getText().toString())
                            .apply();
                    loginPrefs.edit()
                            .putString("loginMode", "email")
                            .apply();

                    emailSubmitButton.startAnimation();

                    AccountUtils.requestOtp(getActivity(), "media.example",
                            "\u0646\u0645\u0627\u0632 \u0631\u0633\u0627\u0646\u0647", "Namaz",
                            this, "", emailEdit.getText().toString());
                }
                break;
            case R.id.login_pincode_resend_countdown:
                // In guest mode neither branch applies and the click does nothing; setLoginPage
                // disables this button until the countdown finishes.
                if (loginMode == LoginMode.LOGIN_MODE_PHONE)
                    setLoginPage(LoginPage.PAGE_PHONE);
                else if (loginMode == LoginMode.LOGIN_MODE_EMAIL)
                    setLoginPage(LoginPage.PAGE_EMAIL);
                break;
            case R.id.login_by_phone:
                setLoginPage(LoginPage.PAGE_PHONE);
                break;
            case R.id.login_by_email:
                setLoginPage(LoginPage.PAGE_EMAIL);
                break;
            case R.id.login_as_guest:
                setLoginPage(LoginPage.PAGE_GUEST);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the submit buttons and stops the resend countdown.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        phoneSubmitButton.dispose();
        emailSubmitButton.dispose();
        // The timer is null until the pin page has been shown once.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Shows the page's flipper child (phone 0, email 1, pin 2, guest 3) and sets which switch
     * links are visible, then saves the page; a value outside 1 to 4 changes nothing on screen but
     * is still saved.
     */
    private void setLoginPage(int page) {
        loginPage = page;
        switch (loginPage) {
            case LoginPage.PAGE_PHONE:
                loginMode = LoginMode.LOGIN_MODE_PHONE;
                loginFlipper.setDisplayedChild(0);

                // Brings the submit button back from the progress state its click started.
                phoneSubmitButton.revertAnimation();

                phoneLoginLink.setVisibility(View.GONE);
                emailLoginLink.setVisibility(View.VISIBLE);
                break;
            case LoginPage.PAGE_EMAIL:
                loginFlipper.setDisplayedChild(1);
                loginMode = LoginMode.LOGIN_MODE_EMAIL;

                emailSubmitButton.revertAnimation();

                phoneLoginLink.setVisibility(View.VISIBLE);
                emailLoginLink.setVisibility(View.GONE);
                break;
            case LoginPage.PAGE_PIN:
                loginFlipper.setDisplayedChild(2);
                progressWheel.setVisibility(View.INVISIBLE);

                phoneLoginLink.setVisibility(View.GONE);
                emailLoginLink.setVisibility(View.GONE);

                // Start 1-minute countdown
                resendButton.setEnabled(false);
                pinEdit.setText("");
                // Cancels any earlier countdown so only one timer updates the button.
                if (countDownTimer != null)
                    countDownTimer.cancel();
                // Counts 60 seconds in 1-second ticks; onFinish re-enables the resend button.
                countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Stops once the fragment is being removed or is detached, since
                        // getResources() needs an attached fragment.
                        if (isRemoving() || getContext() == null) {
                            cancel();
                        } else {
                            // For example 42,500 ms left gives 42; the format string gets 0 and
                            // this value.
                            long secondsUntilFinished = millisUntilFinished / 1000;
                            resendButton.setText(getResources().getString(R.string.profile_login_pincode_resend_countdown,
                                    0, secondsUntilFinished));
                        }
                    }

                    @Override
                    public void onFinish() {
                        resendButton.setText(R.string.profile_login_pincode_resend);
                        resendButton.setEnabled(true);
                    }
                };
                countDownTimer.start();

                // Focuses the pin field and asks for the keyboard so the pin can be typed right
                // away.
                pinEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
                break;
            case LoginPage.PAGE_GUEST:
                loginMode = LoginMode.LOGIN_MODE_GUEST;
                loginFlipper.setDisplayedChild(3);

                phoneLoginLink.setVisibility(View.VISIBLE);
                emailLoginLink.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        SharedPreferences loginPrefs = getActivity().getSharedPreferences(
                "loginOtp", Context.MODE_PRIVATE);
        // Saved as the page minus one (PAGE_EMAIL 2 becomes 1), the index restoreSavedLogin reads
        // back.
        loginPrefs.edit().putInt("loginPage", loginPage - 1).apply();
    }

    /**
     * Each page value is one higher than its index in pages and than the index saved in the
     * preferences.
     */
    static final class LoginPage {
        // Indexes are staggered by one
        public static final int PAGE_PHONE = 1;
        public static final int PAGE_EMAIL = 2;
        public static final int PAGE_PIN = 3;
        public static final int PAGE_GUEST = 4;

        private static final int[] pages = {PAGE_PHONE, PAGE_EMAIL, PAGE_PIN, PAGE_GUEST};

        protected LoginPage() {
        }

        public static int[] getPages() {
            // Returns a copy so callers cannot change the shared array.
            return pages.clone();
        }
    }

    private enum LoginMode {LOGIN_MODE_PHONE, LOGIN_MODE_EMAIL, LOGIN_MODE_GUEST}
}
