/*
 * Robolectric tests of the app's background jobs against the test server: scheduling at start, the
 * update check and the message pull. Each test begins from the app Robolectric has already
 * started, runs jobs by tag through runJob, and reads what the app sent through
 * server.received(path), the list of requests that path got, each read by parameter name. The app
 * answers off the test thread, so every request or notification is waited for with await before it
 * is checked. A check that something did not happen comes only after a counted new request, a
 * pause and one more await.
 */
package com.welmenex.service;

import static com.welmenex.TestServer.await;
import static com.welmenex.TestServer.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.evernote.android.job.JobManager;
import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.irib.App;
import com.welmenex.service.pull.db.MessagesDatabase;
import com.welmenex.service.update.UpdateChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends ServerTest {
    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> notifiedTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // String.valueOf turns a notification without a title into the text "null" rather than
            // a null entry, so containsAll below never meets a null.
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private static Notification updateNotification() {
        // Null while no notification is active under id 36138, the one these tests read as the
        // update notice.
        return shadowOf(notificationManager()).getNotification(36138);
    }

    @Test
    public void startSchedulesTheJobsAndChecksForAnUpdate() {
        // Confirms Robolectric started the app's own Application class, so the job counts below
        // come from its start.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Exactly one request per tag; a second would mean the job was scheduled twice.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("pull_sync_trigger").size());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("update_trigger").size());

        // The start's check runs in the background, so its request is awaited before its
        // parameters are read.
        await(() -> !server.received("service/application/latest").isEmpty());
        assertEquals("Namaz", server.received("service/application/latest").get(0).get("code"));
        assertEquals("706", server.received("service/application/latest").get(0).get("versioncode"));
    }

    @Test
    public void updateCheckByTagNotifiesANewerVersionOnly() throws Exception {
        await(() -> updateNotification() != null); // the check at start
        // Cleared only after the start's notice has come, so a late one can't be mistaken for the
        // notice the jobs post.
        notificationManager().cancelAll();
        runJob("update_trigger");
        runJob("check_update");
        await(() -> updateNotification() != null);
        // The notice opens the download link of build 712, newer than the 706 the app reported.
        Intent open = shadowOf(updateNotification().contentIntent).getSavedIntent();
        assertEquals("http://media.example/app/namaz-712.apk", open.getDataString());

        notificationManager().cancelAll();
        // Counted before the check so the await below waits for this check's own request, not
        // earlier ones.
        int asked = server.received("service/application/latest").size();
        // A checker reporting 712, the version the link offers, must not notify, because an equal
        // version is not newer.
        new UpdateChecker(App.CLIENT_KEY, 712).check(RuntimeEnvironment.getApplication());
        await(() -> server.received("service/application/latest").size() > asked);
        // A notice that never comes can't be awaited, so the test pauses for the answer to be
        // handled and runs await once more before asserting none.
        Thread.sleep(300);
        await(() -> true);
        assertNull(updateNotification());
    }

    @Test
    public void pullSyncStoresNotifiesAndBroadcastsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesDatabase db = MessagesDatabase.getInstance(app);
        db.getWritableDatabase().delete("messages", null, null); // the database outlives other tests
        runJob("pull_sync_trigger");
        runJob("pull_sync");
        // the link-only message went to LinkBroadcastReceiver, which opened and reported it
        await(() -> server.received("service/message/link-open").size() == 1
                && notifiedTitles().containsAll(List.of("خوش آمدید", "مسابقه ماه رمضان", "نظرسنجی")));
        // The single report is for message 104.
        assertEquals("104", server.received("service/message/link-open").get(0).get("message_id"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://media.example/web/live.html", opened.getDataString());

        Cursor rows = db.getReadableDatabase().rawQuery(
                "SELECT message_id, survey, competition FROM messages ORDER BY message_id", null);
        assertEquals(3, rows.getCount());
        // In message_id order: the first row has no survey, the second holds competition 7 and the
        // third survey 5, each as JSON text.
        rows.moveToFirst();
        assertNull(rows.getString(1));
        rows.moveToNext();
        assertEquals(7, new JSONObject(rows.getString(2)).getInt("id"));
        rows.moveToNext();
        assertEquals(5, new JSONObject(rows.getString(1)).getInt("id"));
        rows.close();

        // Counted before the second run so the await waits for that run's own request.
        int syncs = server.received("service/message/get").size();
        runJob("pull_sync_trigger");
        runJob("pull_sync");
        await(() -> server.received("service/message/get").size() > syncs);
        // Still three rows after the second sync's answer is handled, so messages fetched again
        // are not stored twice.
        Thread.sleep(200);
        await(() -> true);
        Cursor again = db.getReadableDatabase().rawQuery("SELECT _id FROM messages", null);
        assertEquals(3, again.getCount());
        again.close();
        // Index syncs is the second run's first request, which must carry the installation id.
        assertNotNull(server.received("service/message/get").get(syncs).get("installation_id"));
    }
}
