/*
 * Exercises the options menu of ProviderActivity under the Persian locale: each test builds the
 * main screen, picks one entry and follows what that entry opens. Entries that show a dialog are
 * found by fragment tag through dialog. Entries that start an activity are read with pick, which
 * returns the next started intent so the test can build that activity from it. The gift-code test
 * also checks, through the requests the inherited server recorded, that the dialog stays open on a
 * rejected code and closes on an accepted one.
 */
package com.welmenex.main;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.RateActivity;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa")
public class MainMenuTest extends ServerTest {
    private static ProviderActivity mainScreen() {
        return Robolectric.buildActivity(ProviderActivity.class).setup().get();
    }

    /** Picks the entry of the main screen's options menu and returns the activity it started. */
    private static Intent pick(ProviderActivity main, int itemId) {
        select(main, itemId);
        await(() -> true);
        return shadowOf(main).getNextStartedActivity();
    }

    static void select(ProviderActivity main, int itemId) {
        // Builds a fresh menu on a PopupMenu, lets the activity fill it and fires the item
        // directly; assertNotNull fails early if the entry is missing from the menu.
        Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull(item);
        main.onOptionsItemSelected(item);
    }

    private static DialogFragment dialog(ProviderActivity main, String tag) {
        // The fragment may not be attached yet when the item is handled, so it is polled for by
        // tag before the cast.
        await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aboutShowsTheVersionAndItsLogoOpensTheSite() {
        ProviderActivity main = mainScreen();
        select(main, R.id.action_about);
        DialogFragment about = dialog(main, "about");
        // Only the end of the version text is checked, so any label in front of the number may
        // change.
        assertTrue(((TextView) about.getView().findViewById(R.id.about_version_text)).getText().toString().endsWith("7.0.6"));
        about.getView().findViewById(R.id.about_logo_image).performClick();
        // The logo click must start a view of the vendor site; getNextStartedActivity also removes
        // that intent from the queue.
        assertEquals(Uri.parse("http://www.vendor.example"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void giftCodeIsCheckedByTheServer() {
        ProviderActivity main = mainScreen();
        select(main, R.id.action_gift_code);
        DialogFragment gift = dialog(main, "giftCode");
        ((EditText) gift.getView().findViewById(R.id.giftcode)).setText("NO-SUCH-CODE");
        gift.getView().findViewById(R.id.giftcode_submit).performClick();
        // Both conditions are needed: the request must have reached the server, and its reply must
        // have produced a toast.
        await(() -> server.received("service/voucher/check").size() == 1 && ShadowToast.getLatestToast() != null);
        assertEquals("کد هدیه معتبر نیست", ShadowToast.getTextOfLatestToast());
        // A rejected code keeps the dialog open so the user can try again.
        assertTrue(gift.isAdded());

        ((EditText) gift.getView().findViewById(R.id.giftcode)).setText("GIFT5000");
        gift.getView().findViewById(R.id.giftcode_submit).performClick();
        await(() -> !gift.isAdded());
        // Index 1 is the second check request, the one sent with the accepted code.
        assertEquals("GIFT5000", server.received("service/voucher/check").get(1).get("code"));
    }

    @Test
    public void rateOpensTheStoreOrTheChosenMarket() {
        Intent rate = pick(mainScreen(), R.id.action_rate);
        // With no market app installed, RateActivity opens the Play Store page and finishes
        // itself.
        Activity none = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        assertTrue(shadowOf(none).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        assertTrue(none.isFinishing());

        // Installs two market packages so that RateActivity offers a list of markets instead of
        // going straight to the store.
        for (String market : new String[]{"com.farsitel.bazaar", "ir.mservices.market"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = market;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = market;
            shadowOf(none.getPackageManager()).installPackage(info);
        }
        Activity two = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        ListView markets = (ListView) two.findViewById(R.id.rate_markets_list);
        assertEquals(2, markets.getAdapter().getCount());
        // Position 1 is the second market, whose intent must use the asserted comment URI with
        // this app's package name as the id.
        shadowOf(markets).performItemClick(1);
        assertEquals("myket://comment?id=" + two.getPackageName(), shadowOf(two).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheLinkOrTheApk() {
        Activity share = Robolectric.buildActivity(ShareActivity.class, pick(mainScreen(), R.id.action_share)).setup().get();
        share.findViewById(R.id.share_link_btn).performClick();
        // The share button wraps its send intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent link = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(AppUtils.getApkDownloadUrl()));

        share.findViewById(R.id.share_apk_btn).performClick();
        Intent apk = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = apk.getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK share points at the installed package file through a file URI built from
        // publicSourceDir.
        assertEquals(Uri.parse("file://" + share.getApplicationInfo().publicSourceDir), file);
    }

    @Test
    public void faqOpensTheFaqPageInTheApp() {
        ProviderActivity main = mainScreen();
        Intent faq = pick(main, R.id.action_faq);
        // The FAQ must open inside the app in WebActivity, with the page address passed as the
        // "url" extra.
        assertEquals(WebActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(AppUtils.getFaqUrl(main), faq.getStringExtra("url"));
        Activity web = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
        // Building WebActivity from the same intent checks that the page is actually loaded in its
        // web view.
        assertEquals(AppUtils.getFaqUrl(main), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
