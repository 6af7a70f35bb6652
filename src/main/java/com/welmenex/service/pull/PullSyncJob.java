/*
 * Background job that asks the server for pending messages. For each message returned, it either
 * broadcasts it or builds a notification, and it stores messages that have a body in the local
 * messages table. startSync builds the request from the constructor's service id and Android
 * version plus the installation and user ids. onSuccess then walks the response's messages array.
 * The context is held between these two calls, so onSuccess depends on startSync having run first
 * on the same instance.
 */
package com.welmenex.service.pull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.welmenex.account.AccountUtils;
import com.welmenex.service.ApiRequest;
import com.welmenex.service.notification.NotificationBuilder;
import com.welmenex.service.pull.db.MessageRecord;
import com.welmenex.service.pull.db.MessagesDatabase;
import com.welmenex.service.pull.model.PullMessage;
import com.welmenex.utils.InstallationId;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PullSyncJob extends Job implements ApiRequest.Callback {

    /**
     * Weak so the job does not hold the context alive. If the context has been collected, the
     * dereferences in onSuccess throw, and the outer catch ends the loop.
     */
    private WeakReference<Context> contextRef;
    private int serviceId;
    private int androidVersion;

    public PullSyncJob(int serviceId, int androidVersion) {
        this.serviceId = serviceId;
        this.androidVersion = androidVersion;
    }

    private boolean showMessageNotification(PullMessage message) {
        // Example: title "A" with an empty headline passes on to the broadcast. A title "News"
        // returns false here, so the caller builds a notification instead.
        if (message.title.length() > 1 || message.headline.length() > 1) {
            return false;
        }
        try {
            Intent notificationIntent = NotificationBuilder.createIntent(this.contextRef.get(), message);
            contextRef.get().sendBroadcast(notificationIntent);
            return true;
        } catch (Exception e) {
            // A failed intent build or broadcast falls through to false, so the caller still
            // builds the notification for that message.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean onError() {
        return false;
    }

    @Override
    protected final Job.Result onRunJob(Job.Params params) {
        // SUCCESS is returned whatever the server answers, because the answer only arrives later
        // through the callbacks.
        startSync(getContext());
        return Job.Result.SUCCESS;
    }

    public final void startSync(Context context) {
        this.contextRef = new WeakReference<>(context);
        Map<String, String> params = new HashMap<>();
        params.put("installation_id", InstallationId.getInstallationId(context));
        params.put("service_id", String.valueOf(serviceId));
        params.put("user_id", AccountUtils.getUserId(context));
        params.put("android_version", String.valueOf(androidVersion));
        new ApiRequest(
                context,
                params,
                0,
                this,
                (byte) 0
        ).send("pull_sync");
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            JSONArray messages = response.getJSONArray("messages");
            JSONObject jsonMessage;
            for (int i = 0; i < messages.length(); i++) {
                jsonMessage = messages.getJSONObject(i);
                PullMessage message = new PullMessage();
                message.parse(jsonMessage);
                if (!showMessageNotification(message)) {
                    new NotificationBuilder.BuildNotificationTask(contextRef.get()
                            .getApplicationContext(), message).execute();
                    // Only messages whose body is longer than one character are kept for the
                    // in-app list. The rest exist only as notifications.
                    if (message.body.length() > 1) {
                        MessagesDatabase db = MessagesDatabase.getInstance(contextRef.get());
                        // The singleton helper is opened and closed once per message, so each
                        // insert runs on a freshly fetched writable database.
                        db.open();
                        MessageRecord record = new MessageRecord();
                        // Survey and competition are stored as raw JSON text, so PullMessage can
                        // parse them again when the row is read back.
                        record.parse(jsonMessage);
                        JSONObject competition = jsonMessage.optJSONObject("competition");
                        if (competition != null) {
                            record.competition = competition.toString();
                        }
                        JSONObject survey = jsonMessage.optJSONObject("survey");
                        if (survey != null) {
                            record.survey = survey.toString();
                        }
                        record.receiveTime = System.currentTimeMillis();
                        ContentValues values = new ContentValues();
                        values.put("message_id", record.messageId);
                        values.put("title", record.title);
                        values.put("headline", record.headline);
                        values.put("thumb", record.thumb);
                        values.put("image", record.image);
                        values.put("link", record.link);
                        values.put("body", record.body);
                        values.put("survey", record.survey);
                        values.put("competition", record.competition);
                        values.put("receive_time", record.receiveTime);
                        // New rows start unread, and MessageActivity sets this flag to 1 when the
                        // message is opened.
                        values.put("message_read", 0);
                        db.database.insert("messages", null, values);
                        db.closeDatabase();
                    }
                }
            }
        } catch (Exception e) {
            // A parse or database error here also skips every message after the failing one in the
            // same response.
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isHandled(int requestId) {
        return false;
    }

}
