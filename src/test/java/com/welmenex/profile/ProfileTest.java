/*
 * Covers the profile screen of a logged-in user: its header and pager pages, logout, password and
 * profile edits, transaction paging, subscriptions and credit purchases. openProfile logs a mobile
 * in on the test server, opens the main provider screen, picks its profile menu item and builds
 * the profile screen from the intent that screen started. The pager pages are child fragments of
 * the ProfileFragment tagged "profile", while the activity's container holds whichever top
 * fragment is current: the profile, the edit form or the login. Each test acts through clicks,
 * waits with await for the screen to settle, then checks both the server's recorded requests and
 * stored users and the locally saved account from AccountUtils.
 */
package com.welmenex.profile;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.SplashActivity;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.market.subscription.SubscriptionsFragment;
import com.welmenex.irib.profile.LoginOtpFragment;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileEditFragment;
import com.welmenex.irib.profile.ProfileFragment;
import com.welmenex.irib.profile.ProfileInfoFragment;
import com.welmenex.irib.profile.TransactionListFragment;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

import billing.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa-rIR")
public class ProfileTest extends ServerTest {
    /** Logs this mobile in and opens the profile from the main screen's menu, once its credit shows. */
    private static ProfileActivity openProfile(String mobile) {
        // The user is stored before the main screen is built, so its menu already offers the
        // profile to a logged-in user.
        TestServer.logIn(server, mobile);
        ProviderActivity main = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        // Calling onOptionsItemSelected with a RoboMenuItem triggers the menu action without
        // inflating or opening the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A non-empty credit line shows the profile data has arrived, so callers can read the
        // header right away.
        await(() -> text(profile, R.id.profile_credit).length() > 0);
        return profile;
    }

    /**
     * Same as the product helper, which is package-private in another package and so cannot be
     * reached from here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shows the pager's page and returns its fragment once it has its view. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(ProfileActivity profile, int position, Class<T> type) {
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(position);
        // The pager's pages live in this fragment's child manager, not in the activity's, so they
        // must be looked up from it.
        ProfileFragment host = (ProfileFragment) profile.getSupportFragmentManager().findFragmentByTag("profile");
        // The pager may also create off-screen neighbours, so the wait is for any fragment of the
        // requested type that has a view, not just the current item.
        await(() -> host.getChildFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        // The stream is filtered with type.isInstance, so the unchecked cast matches what was
        // found; if the pager keeps two pages of one type, the first in the manager's list is
        // returned.
        return (T) host.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    private static Fragment shown(ProfileActivity profile) {
        // Returns the top fragment currently in the activity's container.
        return profile.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Intent nextStarted() {
        // Reads starts through the application's shadow, so it also sees intents started from
        // fragments or from activities this test no longer holds.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void profileShowsNameCreditAndItsPages() {
        ProfileActivity profile = openProfile("09121111111");
        assertEquals("علی رضایی", profile.getTitle().toString());
        // The credit appears in Persian digits with a thousands separator: the server's 12000 is
        // shown as ۱۲,۰۰۰ before the currency word.
        assertEquals("اعتبار: ۱۲,۰۰۰ تومان", text(profile, R.id.profile_credit));
        TabLayout tabs = (TabLayout) profile.findViewById(R.id.tabs);
        // Four tabs, in order: info, transactions, subscriptions, products; index 2 is checked by
        // its title.
        assertEquals(4, tabs.getTabCount());
        assertEquals(profile.getString(R.string.profile_section_subscriptions), tabs.getTabAt(2).getText().toString());

        ProfileInfoFragment info = page(profile, 0, ProfileInfoFragment.class);
        // The mobile number is shown in Persian digits as well.
        assertEquals("۰۹۱۲۱۱۱۱۱۱۱", ((TextView) info.getView().findViewById(R.id.profile_phonenumber)).getText().toString());
        assertEquals("ali@example.com", ((TextView) info.getView().findViewById(R.id.profile_email)).getText().toString());
        page(profile, 1, TransactionListFragment.class);
        page(profile, 2, SubscriptionsFragment.class);
        page(profile, 3, ProductsFragment.class);
    }

    @Test
    public void logoutAsksThenEndsTheSessionAndRestartsTheApp() throws Exception {
        ProfileActivity profile = openProfile("09121111111");
        String token = AccountUtils.getUserProfile(profile).token;
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_logout));
        // The logout asks for confirmation first; nothing is sent to the server until its positive
        // button is pressed.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // process-phoenix ends the process once it has started the restart: kept from ending the tests
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission, so restoring the previous manager in finally still
        // works, and it refuses only exits.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // A System.exit call now throws here instead of stopping the JVM that runs the
                // tests.
                throw new SecurityException("process ends");
            }
        });
        // finally puts the previous manager back even when the wait fails, so later tests can exit
        // normally.
        try {
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } finally {
            System.setSecurityManager(before);
        }
        // The logout request carries the token the profile held before logging out, and the server
        // has removed that token from its token map.
        assertEquals(token, server.received("account/logout.php").get(0).get("token"));
        assertFalse(server.state().getJSONObject("tokens").has(token));
        assertFalse(AccountUtils.isLoggedIn(profile));
        Intent restart = nextStarted();
        // The restart goes through ProcessPhoenix, which carries the intents to start after the
        // restart under "phoenix_restart_intents"; the first of them is the splash.
        assertEquals(ProcessPhoenix.class.getName(), restart.getComponent().getClassName());
        List<Intent> next = restart.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(SplashActivity.class.getName(), next.get(0).getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksTheRepeatThenGoesToLogin() throws Exception {
        ProfileActivity profile = openProfile("09122222222");
        View info = page(profile, 0, ProfileInfoFragment.class).getView();
        // The change-password button reveals a hidden form inside the info page.
        info.findViewById(R.id.profile_changepass_btn).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.profile_changepass_layout).getVisibility());
        ((EditText) info.findViewById(R.id.profile_oldpass_edit)).setText("secret2");
        ((EditText) info.findViewById(R.id.profile_newpass_edit)).setText("light42");
        EditText repeat = (EditText) info.findViewById(R.id.profile_newpass_repeat_edit);
        // The repeat differs from the new password, so saving is refused locally with the sameness
        // error on the repeat field.
        repeat.setText("light24");
        info.findViewById(R.id.profile_newpass_save_btn).performClick();
        assertEquals(profile.getString(R.string.profile_newpass_sameness_error), repeat.getError().toString());
        // An await whose condition is already true serves as a settling step before checking that
        // no change-password request was sent.
        await(() -> true);
        assertTrue(server.received("account/changepass.php").isEmpty());

        repeat.setText("light42");
        info.findViewById(R.id.profile_newpass_save_btn).performClick();
        // After a successful change, the container switches to the OTP login, so the user has to
        // log in again.
        await(() -> shown(profile) instanceof LoginOtpFragment);
        // The server now holds the new password for user "2", the account behind this mobile.
        assertEquals("light42", server.user("2").getString("password"));
    }

    @Test
    public void editProfileSavesOnTheServerAndReturnsToTheProfile() throws Exception {
        ProfileActivity profile = openProfile("09124444444");
        String id = AccountUtils.getUserId(profile);
        page(profile, 0, ProfileInfoFragment.class).getView().findViewById(R.id.profile_edit_btn).performClick();
        // The edit form replaces the profile in the container and must also have its view before
        // its fields can be read.
        await(() -> shown(profile) instanceof ProfileEditFragment && shown(profile).getView() != null);
        View edit = shown(profile).getView();
        NumberPicker year = (NumberPicker) edit.findViewById(R.id.profile_birthyear_picker);
        // For this account the birth-year picker starts at 1370 and the name field starts empty.
        assertEquals(1370, year.getValue());
        EditText name = (EditText) edit.findViewById(R.id.profile_edit_name);
        assertEquals("", name.getText().toString());

        name.setText("مریم نوری");
        year.setValue(1368);
        edit.findViewById(R.id.profile_edit_submit_btn).performClick();
        // Without a gender the form shows a toast and sends nothing to the server.
        assertEquals(profile.getString(R.string.profile_reg_gender_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("account/editprofile.php").isEmpty());

        edit.findViewById(R.id.profile_gender_female).performClick();
        edit.findViewById(R.id.profile_edit_submit_btn).performClick();
        // On success the profile is shown again, with the title already changed to the new name.
        await(() -> shown(profile) instanceof ProfileFragment && profile.getTitle().toString().equals("مریم نوری"));
        // Choosing female is stored on the server as gender "2", next to the year and the name;
        // the locally saved profile takes the new name too.
        assertEquals("2", server.user(id).getString("gender"));
        assertEquals(1368, server.user(id).getInt("birthyear"));
        assertEquals("مریم نوری", server.user(id).getString("name"));
        assertEquals("مریم نوری", AccountUtils.getUserProfile(profile).name);
    }

    @Test
    public void transactionsComeThirtyAPageAndTheNextAtTheEnd() throws Exception {
        ProfileActivity profile = openProfile("09122222222");
        TransactionListFragment transactions = page(profile, 1, TransactionListFragment.class);
        RecyclerView list = (RecyclerView) transactions.getView().findViewById(R.id.base_list);
        // A first page of 30 rows shows up as 31 adapter items, because item 0 is a header row:
        // its amount cell shows the column label, as the next assertions check.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 31);
        assertEquals("1", server.received("media/user/transactions").get(0).get("page"));
        await(() -> list.getChildCount() > 0);
        assertEquals(profile.getString(R.string.profile_transactions_amount),
                ((TextView) list.getChildAt(0).findViewById(R.id.transaction_amount)).getText().toString());
        assertEquals("1402/12/12", ((TextView) list.getChildAt(1).findViewById(R.id.transaction_date)).getText().toString());

        // Scrolling to the end loads page 2, which adds only 2 rows, bringing the count from 31 to
        // 33.
        list.scrollBy(0, 100000);
        await(() -> list.getAdapter().getItemCount() == 33);
        assertEquals("2", server.received("media/user/transactions").get(1).get("page"));

        // back on the tab, no page is asked for again; the refused page after the short one ends
        // the paging, until a refresh
        page(profile, 2, SubscriptionsFragment.class);
        // Switching tabs and coming back keeps the same fragment and adapter, so list and
        // transactions still refer to what is on screen.
        page(profile, 1, TransactionListFragment.class);
        list.scrollBy(0, 100000);
        // Scrolling to the end after the short page still sends page 3; the server's refusal of it
        // is what stops further paging.
        await(() -> server.received("media/user/transactions").size() == 3);
        // A real-time pause followed by a settling await gives a late reply the chance to change
        // the list before the count is checked.
        Thread.sleep(300);
        await(() -> true);
        assertEquals("3", server.received("media/user/transactions").get(2).get("page"));
        assertEquals(33, list.getAdapter().getItemCount());
        // shouldLoad being false is the state that keeps further scrolling from requesting more
        // pages.
        assertFalse(transactions.shouldLoad());
        // A refresh drops the loaded rows and starts again from page 1, back to 31 items.
        new BaseFragment.RefreshListener(transactions).onRefresh();
        await(() -> list.getAdapter().getItemCount() == 31);
        // Scrolling to the top and then back to the end makes the list reach its end again, which
        // loads page 2 again and brings the count back to 33.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        await(() -> list.getAdapter().getItemCount() == 33);
    }

    @Test
    public void accountWithoutTransactionsShowsTheEmptyText() {
        ProfileActivity profile = openProfile("09125555555");
        View page = page(profile, 1, TransactionListFragment.class).getView();
        TextView empty = (TextView) page.findViewById(R.id.list_empty_info);
        // An account with no transactions gets no rows; the list's empty text becomes visible
        // instead and shows the persons_empty_info string.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(profile.getString(R.string.persons_empty_info), empty.getText().toString());
    }

    @Test
    public void subscriptionsListTheirDatesAndOpenTheProvider() {
        ProfileActivity profile = openProfile("09121111111");
        View page = page(profile, 2, SubscriptionsFragment.class).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.base_list);
        // This account has two subscriptions, and the full-subscription block is visible above the
        // list.
        await(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("شبکه قرآن", ((TextView) first.findViewById(R.id.provider_name)).getText().toString());
        // The end date is shown in Persian digits after the end label.
        assertEquals("پایان: ۱۴۲۰/۱۱/۰۱", ((TextView) first.findViewById(R.id.sub_end_date)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_full_sub_layout).getVisibility());

        // Clicking a subscription opens the provider screen with that subscription's provider id
        // in the providerID extra.
        first.performClick();
        Intent provider = nextStarted();
        assertEquals(ProviderActivity.class.getName(), provider.getComponent().getClassName());
        assertEquals(12, provider.getIntExtra("providerID", 0));

        // Logging in with a second mobile in the same test switches the stored user, and a fresh
        // profile is opened for it.
        View full = page(openProfile("09122222222"), 2, SubscriptionsFragment.class).getView();
        RecyclerView fullList = (RecyclerView) full.findViewById(R.id.base_list);
        await(() -> fullList.getAdapter() != null && fullList.getChildCount() == 1);
        // For this account the list has one entry and the full-subscription block is gone.
        assertEquals(View.GONE, full.findViewById(R.id.user_full_sub_layout).getVisibility());
    }

    @Test
    public void unpaidCreditTopUpBuysNothing() throws Exception {
        ProfileActivity profile = openProfile("09121111111");
        profile.findViewById(R.id.profile_credit_btn).performClick();
        Intent purchase = nextStarted();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The credit button opens the purchase screen with purchaseType 2; the subscription
        // started at the end of the last test uses 1.
        assertEquals(2, purchase.getIntExtra("purchaseType", -1));

        // Counts are taken before paying, so the checks below look only at the requests this
        // payment adds.
        int bought = server.received("media/credit/purchase").size(), confirmed = server.received("media/purchase/confirm").size();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        // With the gateway left unpaid, one credit purchase for 10000 is sent, no confirm follows,
        // the screen stays open and shows the not-paid toast.
        screen.findViewById(R.id.purchase_pay_btn).performClick();
        await(() -> screen.getString(R.string.purchase_not_paid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(bought + 1, server.received("media/credit/purchase").size());
        assertEquals("10000", server.received("media/credit/purchase").get(bought).get("amount"));
        assertEquals(confirmed, server.received("media/purchase/confirm").size());
        assertFalse(screen.isFinishing());
        // The credit is unchanged at 12000 both on the server and in the locally saved profile.
        assertEquals(12000, server.user("1").getInt("credit"));
        assertEquals(12000, AccountUtils.getUserProfile(screen).credit);
    }

    @Test
    public void addCreditLinkPaidThenStartsTheFullSubscription() throws Exception {
        TestServer.logIn(server, "09123333333");
        String id = AccountUtils.getUserId(RuntimeEnvironment.getApplication());
        // Opening this link on the profile screen starts a credit purchase straight away, with a
        // next step of fsub taken from the query.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mobile-tv://profile/addcredit?next=fsub"))).setup().get();
        await(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent purchase = nextStarted();
        assertEquals(2, purchase.getIntExtra("purchaseType", -1));

        // setPaid changes shared static state, so finally resets it to keep other tests on the
        // unpaid path.
        PaymentGateway.setPaid(true);
        try {
            PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
            screen.findViewById(R.id.purchase_pay_btn).performClick();
            // A paid purchase finishes the purchase screen with RESULT_OK after confirming on the
            // server, and the confirm request carries a reference.
            await(screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            PaymentGateway.setPaid(false);
        }
        // Both the server and the locally saved profile show the 10000 bought.
        assertEquals(10000, server.user(id).getInt("credit"));
        assertEquals(10000, AccountUtils.getUserProfile(profile).credit);
        assertNotNull(server.received("media/purchase/confirm").get(0).get("reference"));

        // Sending the purchase result back to the profile is what triggers the link's next step: a
        // subscription purchase with purchaseType 1 for the provider id in the providerID extra.
        shadowOf(profile).receiveResult(purchase, Activity.RESULT_OK, null);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent subscribe = nextStarted();
        assertEquals(1, subscribe.getIntExtra("purchaseType", -1));
        assertEquals(404925, subscribe.getIntExtra("providerID", 0));
        // Only that one screen is started after the result; nothing else follows it.
        assertNull(nextStarted());
    }
}
