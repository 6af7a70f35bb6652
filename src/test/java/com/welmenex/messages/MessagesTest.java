/*
 * Tests the message inbox under the fa locale against a server that hands out three messages. Each
 * test opens the inbox from the main screen's menu and waits in afterSync until all three rows are
 * stored. It then taps a row by its position to open MessageActivity, and checks both the screen
 * and what the server recorded. The helpers only work in that order, because tap reads the rows
 * that afterSync has laid out. Row 0 is the survey message 103 and row 2 is message 101, so the
 * row numbers used in the tests depend on the list's ordering.
 */
package com.welmenex.messages;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmenex.TestServer;
import com.welmenex.account.AccountRequest;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.service.pull.LinkBroadcastReceiver;
import com.welmenex.service.pull.db.MessagesDatabase;
import com.welmenex.service.pull.ui.MessageActivity;
import com.welmenex.service.pull.ui.MessageListFragment;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa")
public class MessagesTest {

    /**
     * Its received() lists and state() are read by index and size in the tests, so they must begin
     * empty for each test.
     */
    private StandInServer server;
    private Application app;

    // A server per test: each delivers every message once to the app's installation. The stored
    // messages outlive a test (MessagesDatabase is a singleton), so each test starts and ends with none.
    @Before
    public void start() {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        MessagesDatabase.getInstance(app).getWritableDatabase().delete("messages", null, null);
    }

    @After
    public void stop() {
        server.stop();
        MessagesDatabase.getInstance(app).getWritableDatabase().delete("messages", null, null);
    }

    /** Opens the inbox from the main screen's menu. */
    private static ActivityController<MessagesDbActivity> openInbox() {
        // setup() takes the main screen through create, start and resume, so its options menu can
        // handle the messages item.
        ProviderActivity main = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_messages));
        // The inbox is built from the intent the menu item started, so it gets the same action and
        // extras as in the app.
        return Robolectric.buildActivity(MessagesDbActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private List<Notification> notifications() {
        // This is read again on every call, so an await on it sees notifications posted after it
        // began.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Lets the inbox's sync store the messages, then comes back to the inbox. */
    private ActivityController<MessagesDbActivity> afterSync(ActivityController<MessagesDbActivity> inbox) {
        // Three rows is the full set the server sends, so waiting on the count does not depend on
        // how long the sync takes.
        await(() -> DatabaseUtils.queryNumEntries(MessagesDatabase.getInstance(app).getReadableDatabase(), "messages") == 3);
        // The tests rely on a pause and resume to make the inbox read the table again; without it
        // the list can still show the empty state from before the sync.
        inbox.pause().resume();
        await(() -> true);
        // Clearing this means later getNextStartedActivity calls see only the activities the test
        // itself starts.
        shadowOf(app).clearNextStartedActivities(); // the link-only message's viewer
        return inbox;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.base_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the inbox row and opens the message screen it starts. */
    private MessageActivity tap(ActivityController<MessagesDbActivity> inbox, int row) {
        // getChildAt counts laid-out children, which matches the adapter position only while the
        // list sits at its top, as it does right after afterSync.
        list(inbox.get()).getChildAt(row).performClick();
        // The intent the tap started is run through setup, so the returned screen is already
        // created and laid out.
        return Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The always-true await is used as a settle step after each click, before the assertions.
        await(() -> true);
    }

    @Test
    public void inboxSyncsAndListsNewestFirst() {
        ActivityController<MessagesDbActivity> inbox = openInbox();
        TextView empty = (TextView) inbox.get().findViewById(R.id.list_empty_info);
        // The table was emptied in start(), so before any sync the empty-list view is shown with
        // its text.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("پیامی ندارید", empty.getText().toString());

        afterSync(inbox);
        // one message received three days ago
        MessagesDatabase.getInstance(app).getWritableDatabase().execSQL(
                "UPDATE messages SET receive_time = ? WHERE message_id = 101",
                new Object[]{System.currentTimeMillis() - 3 * 86400000L - 1000});
        // Resuming makes the list reread the table, so the changed receive_time reaches the rows.
        inbox.pause().resume();
        await(() -> true);

        RecyclerView list = list(inbox.get());
        assertEquals(View.GONE, inbox.get().findViewById(R.id.list_empty_info).getVisibility());
        // The receive_time is 3 × 86400000 + 1000 = 259201000 ms in the past, just over three
        // days. Message 101 therefore drops to the last row with the three-days label, and rows 0
        // and 1 keep today's label.
        assertEquals(3, list.getChildCount());
        assertEquals("نظرسنجی", text(list.getChildAt(0), R.id.message_title));
        assertEquals("به دو پرسش پاسخ دهید", text(list.getChildAt(1), R.id.message_headline));
        assertEquals("امروز", text(list.getChildAt(1), R.id.message_time));
        assertEquals("خوش آمدید", text(list.getChildAt(2), R.id.message_title));
        assertEquals("۳ روز پیش", text(list.getChildAt(2), R.id.message_time));
        // A row that has not been opened is drawn at full alpha; the next test shows it drop to
        // 0.75 once opened.
        assertEquals(1.0f, list.getChildAt(2).getAlpha(), 0f);

        // turned, the inbox keeps one list
        inbox.recreate();
        // recreate() rebuilds the activity the way a configuration change does; a second
        // MessageListFragment would mean the list was added again on top of the restored one.
        assertEquals(1, inbox.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MessageListFragment).count());
    }

    @Test
    public void tappedMessageShowsRecordsOpenAndLinkBroadcasts() {
        ActivityController<MessagesDbActivity> inbox = afterSync(openInbox());
        // Row 2 is message 101 here as well, as the open report checked below confirms.
        MessageActivity message = tap(inbox, 2);

        assertEquals("خوش آمدید", message.getTitle().toString());
        assertEquals("برنامه‌های تازه این هفته را ببینید.",
                ((TextView) message.findViewById(R.id.message_body)).getText().toString().trim());
        // The survey block's parent is hidden for a message that has no survey questions.
        assertEquals(View.GONE, ((View) message.findViewById(R.id.message_survey_questions).getParent()).getVisibility());
        ImageView image = (ImageView) message.findViewById(R.id.message_full_image);
        // The full image arrives from the server in the background, so it is awaited rather than
        // asserted at once.
        await(() -> image.getDrawable() != null);
        await(() -> server.received("service/message/message-open").size() == 1);
        // Opening a message reports its id to the server exactly once.
        assertEquals("101", server.received("service/message/message-open").get(0).get("message_id"));

        inbox.pause().resume();
        await(() -> true);
        // After opening, row 2 is drawn at 0.75 alpha while the unopened row 1 stays at 1.0; the
        // pause and resume makes the list pick up the opened state.
        assertEquals(0.75f, list(inbox.get()).getChildAt(2).getAlpha(), 0f);
        assertEquals(1.0f, list(inbox.get()).getChildAt(1).getAlpha(), 0f);

        // Counting first means this test's report is the one at index linkOpens, whatever the
        // other message's viewer sent before it.
        int linkOpens = server.received("service/message/link-open").size(); // the link-only message's
        click(message, R.id.message_link_btn);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The link button sends an explicit broadcast to LinkBroadcastReceiver; only the last
        // broadcast sent is checked.
        assertEquals(LinkBroadcastReceiver.class.getName(), broadcasts.get(broadcasts.size() - 1).getComponent().getClassName());
        await(() -> server.received("service/message/link-open").size() > linkOpens);
        assertEquals("101", server.received("service/message/link-open").get(linkOpens).get("message_id"));
        // The activity started next carries message 101's link as its data.
        assertEquals("http://media.example/web/new.html", shadowOf(app).getNextStartedActivity().getDataString());

        // a notification opens its message with the MESSAGE_OPEN action
        await(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        // getSavedIntent returns the intent wrapped by the PendingIntent, so it can be resolved
        // and started directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.welmenex.service.MESSAGE_OPEN", open.getAction());
        // The MESSAGE_OPEN action must resolve to MessageActivity through the manifest, because
        // the notification's intent names no class.
        assertEquals(MessageActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // A screen opened from the notification must show the same title the notification carries.
        assertEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                Robolectric.buildActivity(MessageActivity.class, open).setup().get().getTitle());
    }

    @Test
    public void competitionNeedsLoginAndEveryAnswer() throws Exception {
        // Row 1 is the competition message, whose result below carries competition_id 7.
        MessageActivity message = tap(afterSync(openInbox()), 1);
        click(message, R.id.message_competition_submit);
        // A guest's submit sends nothing; it starts the profile screen with the competition login
        // reason.
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(R.string.profile_login_reason_competition_submit, profile.getIntExtra("loginReasonResId", 0));

        login("09121111111", "secret1");
        ((RadioButton) message.findViewById(12)).setChecked(true);
        // The radio buttons use the choice ids as view ids. With only choice 12 checked, the
        // submit stops at the answer-all toast.
        click(message, R.id.message_competition_submit);
        assertEquals("لطفاً به همه‌ی پرسش‌ها پاسخ دهید", ShadowToast.getTextOfLatestToast());

        ((RadioButton) message.findViewById(22)).setChecked(true);
        // With 22 checked as well, both questions are answered and one result is posted.
        click(message, R.id.message_competition_submit);
        await(() -> server.state().optJSONArray("competition_results").length() == 1);
        JSONObject result = server.state().getJSONArray("competition_results").getJSONObject(0);
        // The user field is the id of the account that login() just saved.
        assertEquals("1", result.getString("user"));
        assertEquals(7, result.getInt("competition_id"));
        assertEquals(12, result.getJSONArray("choices").getJSONObject(0).getInt("choice_id"));
        assertEquals(22, result.getJSONArray("choices").getJSONObject(1).getInt("choice_id"));
        assertEquals(1, server.received("service/result/competition").size()); // the incomplete one was not sent
    }

    @Test
    public void surveyNeedsOneChoice() throws Exception {
        // Row 0 is the survey message 103.
        MessageActivity message = tap(afterSync(openInbox()), 0);
        // With no choice checked, the submit shows the answer-all toast and posts nothing.
        click(message, R.id.message_survey_submit);
        assertEquals("لطفاً به همه‌ی پرسش‌ها پاسخ دهید", ShadowToast.getTextOfLatestToast());

        ((RadioButton) message.findViewById(32)).setChecked(true);
        // One checked choice, 32, is enough for a survey.
        click(message, R.id.message_survey_submit);
        await(() -> server.state().optJSONArray("survey_results").length() == 1);
        JSONObject result = server.state().getJSONArray("survey_results").getJSONObject(0);
        assertEquals(103, result.getInt("message_id"));
        assertEquals(32, result.getInt("choice_id"));
        // Exactly one survey post means the earlier empty submit never reached the server.
        assertEquals(1, server.received("service/result/survey").size());
    }

    /** Logs in through the account API and keeps the user, as the profile screen does. */
    private void login(String mobile, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        // done is a one-element array so the anonymous callback can set it, since it can only
        // capture effectively final locals.
        boolean[] done = {false};
        new AccountRequest(app, params, 1, new AccountRequest.AccountCallback() {
            @Override
            public void onSuccess(int requestId, JSONObject result) {
                // Saving the user is what makes later submits treat the app as logged in.
                AccountUtils.saveUser(app, result);
                done[0] = true;
            }

            @Override
            public boolean shouldRetry() {
                // With no retry, and onFailure leaving done false, a failed login never lets the
                // await below see success.
                return false;
            }

            @Override
            public boolean onFailure(int requestId) {
                return false;
            }
        }).send("test");
        await(() -> done[0]);
    }
}
