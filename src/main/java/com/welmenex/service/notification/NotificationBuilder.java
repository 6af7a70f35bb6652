/*
 * Turns a pulled message into a posted notification. BuildNotificationTask downloads the thumbnail
 * and full image in the background. Then, on the main thread, it chooses the tap action, style and
 * icons and posts the result through the Notifier singleton. The tap action is a broadcast
 * carrying the message link to LinkBroadcastReceiver when the body is empty or a single character,
 * and otherwise an activity opened by action with the message id. createIntent builds the
 * broadcast intent and is public so it can be reused elsewhere.
 */
package com.welmenex.service.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welmenex.resources.AppResources;
import com.welmenex.service.pull.LinkBroadcastReceiver;
import com.welmenex.service.pull.model.PullMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public final class NotificationBuilder {

    /**
     * The intent is explicit to LinkBroadcastReceiver, with the link as its data and the message
     * id as an extra; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app even when the app is in
     * the stopped state.
     */
    public static Intent createIntent(Context context, PullMessage message) {
        final String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setClass(context, LinkBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(packageName);
        intent.setData(Uri.parse(message.link));
        intent.putExtra("messageId", message.id);
        return intent;
    }

    public static final class BuildNotificationTask extends AsyncTask<Void, Void, Bitmap> {
        Context context;
        PullMessage message;
        /**
         * largeIcon is filled by doInBackground and read by onPostExecute; when it is set, the
         * notification uses the picture style.
         */
        Bitmap largeIcon;

        public BuildNotificationTask(Context context, PullMessage message) {
            this.context = context;
            this.message = message;
        }

        /**
         * Returns null on any exception and also when the bytes do not decode to an image; the
         * connection is closed in the finally block either way.
         */
        private static Bitmap downloadBitmap(String url) {
            Bitmap result = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                result = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return result;
        }

        @Override
        protected final Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            // An empty URL skips its download; the thumbnail becomes the returned bitmap, which
            // onPostExecute uses as the large icon, and the full image becomes largeIcon.
            if (!message.thumbImage.isEmpty())
                result = downloadBitmap(message.thumbImage);

            if (!message.fullImage.isEmpty())
                largeIcon = downloadBitmap(message.fullImage);

            return result;
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                String title = message.title;
                String content = message.headline;
                // For example, title "Sale" and headline "50% off" give the sub-text "Sale: 50%
                // off".
                String subText = String.format(
                        Locale.getDefault(),
                        "%s: %s",
                        title,
                        content);
                // A random request code keeps each PendingIntent distinct; with
                // FLAG_UPDATE_CURRENT, a reused code and matching intent would overwrite the
                // messageId extra of an earlier notification.
                int requestCode = new Random().nextInt();
                PendingIntent pendingIntent;
                // A body of length 0 or 1 counts as having no content to open, so a tap follows
                // the link instead.
                if (message.body.length() <= 1) {
                    Intent intent = createIntent(context, message);
                    pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent intent = new Intent();
                    intent.setPackage(context.getPackageName());
                    // This is an implicit intent, resolved by action but limited to this app's
                    // package.
                    intent.setAction("com.welmenex.service.MESSAGE_OPEN");
                    intent.putExtra("messageId", message.id);
                    pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(title)
                        .setSubText(subText)
                        .setContentText(content)
                        .setContentIntent(pendingIntent);

                if (largeIcon == null) {
                    // Without a picture, only content longer than 38 characters gets the
                    // expandable big-text style; a 40-character headline expands, a 30-character
                    // one does not.
                    if (content.length() > 38) {
                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                        style.bigText(content);
                        builder.setStyle(style);
                    }
                } else {
                    NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle();
                    picStyle.bigPicture(largeIcon);
                    picStyle.setSummaryText(content);
                    builder.setStyle(picStyle);
                }
                // With no thumbnail, the small icon depends on the API level: the notification
                // drawable on Lollipop and later, the launcher mipmap before that. With a
                // thumbnail, the thumbnail is the large icon.
                if (bitmap == null)
                    builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AppResources.DrawableIds.ic_notification : AppResources.MipmapIds.ic_launcher);
                else {
                    builder.setLargeIcon(bitmap);
                    builder.setSmallIcon(AppResources.DrawableIds.ic_notification);
                }
                Notification notification = builder.build();
                // Auto-cancel removes the notification once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                if (notification != null) {
                    // An id from the current time, truncated to int, keeps successive
                    // notifications from replacing each other unless two are posted in the same
                    // millisecond.
                    Notifier.Holder.getInstance().show(
                            context,
                            notification,
                            (int) System.currentTimeMillis());
                }
            } catch (Exception ex) {
                // Any failure while building is logged, and no notification is posted.
                ex.printStackTrace();
            }
        }
    }
}
