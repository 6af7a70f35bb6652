/*
 * Drives the login screen in the Persian locale against the test server, starting each flow the
 * way a logged-out user meets it: the splash forwards to the profile screen, which shows the
 * login. The login's ViewFlipper holds the phone page at index 0, email at 1, pin at 2 and guest
 * at 3, and page reads which one is showing. The helpers are meant to run in order,
 * loginFromSplash then requestPin then enterPinAndReturnToSplash, with the server supplying the
 * issued pin through server.pin and recording every request for checks through server.received.
 */
package com.welmenex.profile;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.SplashActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The fa-rIR qualifier loads the Persian resources, which is why the expected names and strings
 * below are in Persian.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa-rIR")
public class LoginTest extends ServerTest {
    /** The app started by a logged-out user: the splash opens the profile screen, which shows the login. */
    static ProfileActivity loginFromSplash() {
        // The launcher intent resolves to whatever the manifest declares, so the test starts the
        // app exactly as the home screen would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advancing the main looper's clock by a second runs whatever the splash posted with a
        // delay before it navigates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Building the profile from the splash's own intent keeps whatever extras the splash
        // attached.
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static int page(Activity login) {
        // Maps the flipper's child index to a page: 0 phone, 1 email, 2 pin, 3 guest.
        return ((ViewFlipper) login.findViewById(R.id.login_otp_layout_flipper)).getDisplayedChild();
    }

    /** Types the pin and waits until the login has gone back to the splash. */
    static void enterPinAndReturnToSplash(ProfileActivity login, String pin) {
        ((EditText) login.findViewById(R.id.login_pincode_edit)).setText(pin);
        // No submit button is clicked, so typing the pin is expected to submit it by itself; the
        // wait ends when the login starts its next screen.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login must also finish itself, otherwise pressing back would return the user to it.
        assertTrue(login.isFinishing());
    }

    /** Asks for a pin for this mobile on the login's phone page and waits for the pin page. */
    static void requestPin(ProfileActivity login, String mobile) {
        ((EditText) login.findViewById(R.id.login_phonenumber_edit)).setText(mobile);
        // The wait that follows ends only when the server has accepted the request and the flipper
        // has moved to the pin page.
        login.findViewById(R.id.login_submit_phone_btn).performClick();
        await(() -> page(login) == 2);
    }

    @Test
    public void phoneLoginWithTheIssuedPin() {
        ProfileActivity login = loginFromSplash();
        EditText phone = (EditText) login.findViewById(R.id.login_phonenumber_edit);
        // The phone field starts pre-filled with the "09" prefix.
        assertEquals("09", phone.getText().toString());
        // Ten digits without the leading zero fail local validation.
        phone.setText("9121111111");
        login.findViewById(R.id.login_submit_phone_btn).performClick();
        assertNotNull(phone.getError());
        assertEquals(0, page(login));
        // Proves the rejected number never reached the server; the whole recorded request history
        // is searched, not only the last request.
        assertTrue(server.received("account/requestotp.php").stream().noneMatch(p -> p.get("mobile").equals("9121111111")));

        // The same number in its full eleven-digit form is accepted and moves the login to the pin
        // page.
        requestPin(login, "09121111111");
        TextView resend = (TextView) login.findViewById(R.id.login_pincode_resend_countdown);
        // Two seconds into the countdown, the resend control must still be disabled and must not
        // yet show its resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(resend.isEnabled());
        assertNotEquals(login.getString(R.string.profile_login_pincode_resend), resend.getText().toString());

        // On success the saved user is the one the server maps to this mobile, id "1", along with
        // its profile name.
        enterPinAndReturnToSplash(login, server.pin("09121111111"));
        assertEquals("1", AccountUtils.getUserId(login));
        assertEquals("علی رضایی", AccountUtils.getUserProfile(login).name);
    }

    @Test
    public void wrongPinReopensThePinPage() {
        ProfileActivity login = loginFromSplash();
        requestPin(login, "09122222222");
        EditText pin = (EditText) login.findViewById(R.id.login_pincode_edit);
        int submitted = server.received("account/submitotp.php").size();
        // Whichever of "1111" or "2222" differs from the issued pin is typed, so the pin is wrong
        // whatever the server issued.
        pin.setText(server.pin("09122222222").equals("1111") ? "2222" : "1111");
        // Waits for exactly one more submit and for the field to be cleared, which is how the
        // screen reacts to a refused pin.
        await(() -> server.received("account/submitotp.php").size() == submitted + 1 && pin.length() == 0);
        assertEquals(2, page(login));
        assertFalse(AccountUtils.isLoggedIn(login));
        // peek rather than get, so the check does not remove anything from the queue.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void emailLoginWithTheIssuedPin() {
        ProfileActivity login = loginFromSplash();
        // The email option switches the flipper directly to page 1 without a server call.
        login.findViewById(R.id.login_by_email).performClick();
        assertEquals(1, page(login));
        EditText email = (EditText) login.findViewById(R.id.login_email_edit);
        // An address without a domain is rejected locally, with an error on the field and no
        // change of page.
        email.setText("reza@");
        login.findViewById(R.id.login_submit_email_btn).performClick();
        assertNotNull(email.getError());
        assertEquals(1, page(login));

        // An address containing a space is accepted; the request asserted below shows the space
        // stripped before sending.
        email.setText("reza @example.com");
        login.findViewById(R.id.login_submit_email_btn).performClick();
        await(() -> page(login) == 2);
        // Reads the most recent recorded pin request, the one this submit made.
        assertEquals("reza@example.com", server.received("account/requestotp.php").get(server.received("account/requestotp.php").size() - 1).get("email"));
        enterPinAndReturnToSplash(login, server.pin("reza@example.com"));
        // Email login stores the user the server maps to that address, id "3".
        assertEquals("3", AccountUtils.getUserId(login));
    }

    @Test
    public void guestPageOffersBothLogins() {
        ProfileActivity login = loginFromSplash();
        login.findViewById(R.id.login_as_guest).performClick();
        // Guest opens page 3, which offers both the phone and the email login.
        assertEquals(3, page(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_by_phone).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_by_email).getVisibility());
        login.findViewById(R.id.login_by_phone).performClick();
        // The phone option returns the flipper to page 0.
        assertEquals(0, page(login));

        // extras without a page open the profile page, which is the login for a guest
        ProfileActivity plain = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("loginReasonResId", R.string.profile_login_reason_review)).setup().get();
        // An intent that carries only the login reason, without a page, still opens the profile
        // screen on the phone page for a user who is not logged in.
        assertEquals(0, page(plain));
    }

    @Test
    public void pinLinkFillsThePin() {
        // Each pin-link form runs through the whole flow from the splash; the logout at the end of
        // each iteration puts the app back in the logged-out state the next one needs.
        for (String form : new String[]{"mobile-tv://otp/%s", "http://media.example/otp/?otp=%s"}) {
            requestPin(loginFromSplash(), "09123333333");
            String pin = server.pin("09123333333");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(form, pin)));
            // Checks that the manifest's intent filters route this link to the profile screen
            // before the link is opened directly.
            assertEquals(ProfileActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(link, 0).activityInfo.name);

            // Opening a new profile screen with the link lands on the pin page with the pin from
            // the link already filled in.
            ProfileActivity login = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, page(login));
            assertEquals(pin, ((EditText) login.findViewById(R.id.login_pincode_edit)).getText().toString());
            enterPinAndReturnToSplash(login, pin);
            // A stored id other than "0" shows the link-filled pin completed a login.
            assertNotEquals("0", AccountUtils.getUserId(login));
            AccountUtils.logout(login);
        }
    }
}
