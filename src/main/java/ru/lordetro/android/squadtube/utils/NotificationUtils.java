/*
 * Posts the app's notifications through one channel. Both public entry points end in notify, which
 * wraps the tap intent in a one-shot PendingIntent and builds an auto-cancelling notification. It
 * registers the channel on Oreo and later, then posts under the given id. New-video notifications
 * use the caller's id.
 */
package ru.lordetro.android.squadtube.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.lordetro.android.squadtube.R;

public class NotificationUtils {
    private static final String CHANNEL_ID = "ru.lordetro.android.squadtube";
    /**
     * Every push message posts under this one id, so a newer message replaces the one still shown.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 922;

    /**
     * A push message's notification; largeIcon may be null.
     */
    public static void sendNotification(String title, String body, Bitmap largeIcon, Intent tapIntent, Context context) {
        notify(MESSAGE_NOTIFICATION_ID, title, body, largeIcon, tapIntent, context);
    }

    /**
     * A tap opens the video on YouTube.
     */
    public static void notifyUserOfNewVideo(int id, String title, String text, String videoId, Bitmap largeIcon, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notify(id, title, text, largeIcon, intent, context);
    }

    private static void notify(int id, String title, String text, Bitmap largeIcon, Intent tapIntent, Context context) {
        // The notification id doubles as the request code, so notifications with different ids
        // keep their own tap intents even when the intents differ only in extras; FLAG_ONE_SHOT
        // lets a tap fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, tapIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell_outline_white)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered before each post, since on Oreo and later a notification
            // on an unregistered channel is not shown.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(id, builder.build());
    }
}
