/*
 * Job that asks the server for the latest release of this app and notifies the user when that
 * release is newer. check keeps a weak context and sends request id 6 with the client code.
 * ApiRequest then calls onSuccess with the parsed reply, which is copied into UpdateInfo and
 * compared with the running version code. Errors are not handled here: onError and isHandled both
 * return false.
 */
package com.welmenex.service.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.evernote.android.job.Job;
import com.welmenex.resources.AppResources;
import com.welmenex.service.ApiRequest;
import com.welmenex.service.notification.Notifier;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UpdateChecker extends Job implements ApiRequest.Callback {
    /**
     * Set by check and read in onSuccess; if the context has been collected by then, building the
     * notification throws and the exception is only logged.
     */
    private WeakReference<Context> contextRef;
    private String code;
    private int currentVersion ;

    public UpdateChecker(String code, int currentVersion) {
        this.code = code;
        this.currentVersion = currentVersion ;
    }

    @Override
    protected final Job.Result onRunJob(Job.Params params) {
        // The job reports success as soon as the request is queued, because the reply arrives
        // later through the callback.
        check(getContext());
        return Job.Result.SUCCESS;
    }

    public final void check(Context context) {
        this.contextRef = new WeakReference<>(context);
        Map<String, String> params = new HashMap<>();
        // A null code is sent as the text "null".
        params.put("code", String.valueOf(code));
        // request id 6 is the "application/latest" endpoint
        new ApiRequest(context, params, 6, this, (byte) 0).send("check_update");
    }

    @Override
    public final void onSuccess(JSONObject respData) {
        try {
            UpdateInfo info = new UpdateInfo();
            // optInt gives 0 for a missing or non-numeric field, so a reply without "version"
            // notifies only if currentVersion is negative.
            info.id = respData.optInt("id");
            info.code = respData.optString("code");
            info.version = respData.optInt("version");
            info.versionName = respData.optString("version_name");
            info.name = respData.optString("name");
            info.latestChanges = respData.optString("latestchanges");
            info.updateLink = respData.optString("update_link");

            // For example, a server version of 12 against a running version of 11 posts the
            // notification; 11 against 11 does nothing.
            if (info.version > currentVersion) {
                Context context = this.contextRef.get();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(info.updateLink));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(AppResources.StringIds.notification_update_notify_title))
                        .setContentText(context.getString(AppResources.StringIds.notification_update_notify_content));
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(AppResources.DrawableIds.ic_notification_update);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.MipmapIds.ic_launcher));
                builder.setColor(Color.BLUE);
                // Local-only keeps the notification from being bridged to other devices.
                builder.setLocalOnly(true);
                Notification notification = builder.build();
                // A fixed id means a newer update notice replaces the previous one instead of
                // stacking.
                int id = 36138;
                Notifier.Holder.getInstance().show(context, notification, id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isHandled(int requestId) {
        // Returning false leaves the no-connection case to ApiRequest's base handling.
        return false;
    }

    @Override
    public final boolean onError() {
        // ApiRequest ignores this return value.
        return false;
    }
}
