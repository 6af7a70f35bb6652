/*
 * Follows the app's start-up routing from the launcher activity: SplashActivity loads the profile
 * after a delay and then starts the main screen, the login screen or the language choice. launch
 * builds the activity from the manifest's launch intent and advances the main looper one second so
 * the delayed load runs; next then waits for the started intent and returns its class. The
 * server-down test points the account URL at a stopped server through a system property and always
 * restores it. The language test drives ChooseLangActivity and ProfileActivity to check that the
 * chosen language changes the displayed texts.
 */
package com.welmenex.main;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.irib.ChooseLangActivity;
import com.welmenex.irib.SplashActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa")
public class SplashTest extends ServerTest {
    /** Starts the launcher activity from the manifest and lets its delayed profile load run. */
    private static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Without advancing the looper, the delayed profile load would not run and no activity
        // would ever start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private static Class<?> next(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second call of next sees the start that
        // follows.
        return classOf(shadowOf(activity).getNextStartedActivity());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class in the intent that cannot be found fails the test as an assertion instead of
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void loggedInUserReachesTheMainScreen() {
        TestServer.logIn(server, "09121111111");
        // Counts the profile requests made so far, so the assert below demands exactly one more
        // from the splash.
        int fetched = server.received("account/getprofile.php").size();
        assertEquals(ProviderActivity.class, next(launch()));
        assertEquals(fetched + 1, server.received("account/getprofile.php").size());
    }

    @Test
    public void unknownUserGoesToLogin() {
        assertEquals(ProfileActivity.class, next(launch()));
    }

    @Test
    public void serverDownShowsRetryThatWorksOnceItIsUp() {
        TestServer.logIn(server, "09121111111");
        // A server that is started and stopped at once leaves a URL where nothing answers.
        StandInServer down = StandInServer.start(0);
        down.stop();
        System.setProperty("welmenex.account.url", down.url("account"));
        Activity splash;
        try {
            splash = launch();
            View retry = splash.findViewById(R.id.splash_retry_btn);
            await(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_error).getVisibility());
            // While the error shows, the splash must not move on to another screen.
            assertNull(shadowOf(splash).peekNextStartedActivity());
        } finally {
            // Restored in finally so later tests reach the inherited server even if an assert
            // above fails.
            System.setProperty("welmenex.account.url", server.url("account"));
        }
        View retry = splash.findViewById(R.id.splash_retry_btn);
        // The retry runs after the URL is restored, so this time the profile load succeeds and the
        // main screen starts.
        retry.performClick();
        assertEquals(ProviderActivity.class, next(splash));
    }

    /** Picks a language on the choice screen; returns the screen it goes to. */
    private static Class<?> choose(int button) {
        Activity choose = Robolectric.buildActivity(ChooseLangActivity.class).setup().get();
        choose.findViewById(button).performClick();
        return next(choose);
    }

    private static ProfileActivity profileWithCredit() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The credit text is filled only after the profile reply, so an empty view means the reply
        // has not come yet.
        await(() -> ((TextView) profile.findViewById(R.id.profile_credit)).length() > 0);
        return profile;
    }

    @Test
    @Config(qualifiers = "en")
    public void otherLanguageChoosesFirstAndTheChoiceIsTheAppsLanguage() {
        TestServer.logIn(server, "09121111111");
        // With the English locale, the splash first asks for a language even for a logged-in user.
        assertEquals(ChooseLangActivity.class, next(launch()));
        // Picking Persian returns to the splash and stores "fa" under the "locale" preference,
        // after which launch reaches the main screen.
        assertEquals(SplashActivity.class, choose(R.id.choose_lang_fa));
        assertEquals("fa", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("locale", ""));
        assertEquals(ProviderActivity.class, next(launch()));

        ProfileActivity profile = profileWithCredit();
        // Persian digits and the thousands separator in the credit text show that the choice
        // drives number formatting.
        assertEquals("اعتبار: ۱۲,۰۰۰ تومان", ((TextView) profile.findViewById(R.id.profile_credit)).getText().toString());
        profile.showEditProfile();
        await(() -> profile.findViewById(R.id.profile_birthyear_picker) != null);
        NumberPicker year = (NumberPicker) profile.findViewById(R.id.profile_birthyear_picker);
        assertEquals(1294, year.getMinValue());
        assertEquals(1394, year.getMaxValue());

        choose(R.id.choose_lang_en);
        // After switching to English, the label text stays the same but the number is shown in
        // Latin digits.
        assertEquals("اعتبار: 12,000 تومان", ((TextView) profileWithCredit().findViewById(R.id.profile_credit)).getText().toString());
    }
}
