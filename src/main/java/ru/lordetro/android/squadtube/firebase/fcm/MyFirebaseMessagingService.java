package ru.lordetro.android.squadtube.firebase.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.lordetro.android.squadtube.MainActivity;
import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.utils.NotificationUtils;
import ru.lordetro.android.squadtube.utils.Utils;

/**
 * Turns incoming FCM messages into local notifications whose tap intent depends on the data
 * payload.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param fRemoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage fRemoteMessage) {
        Log.d(TAG, "From: " + fRemoteMessage.getFrom());

        Map<String, String> data = fRemoteMessage.getData();

        // By default a tap just opens the app. The data payload can replace this below.
        Intent intent = Utils.createJustOpenIntent(this);

        // Check if message contains a data payload.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
            // A redirect wins: the refresh key is only checked when no redirect is present.
            String redirectTo = data.get(MessageProcessor.KEY_REDIRECT_TO);
            if (redirectTo != null) {
                intent = Utils.createGoToIntent(redirectTo);
            }
            else
            if (data.get(MessageProcessor.KEY_REFRESH_SQUAD_LIST) != null){
                intent = Utils.createRefreshIntent(this, MessageProcessor.KEY_REFRESH_SQUAD_LIST);
            }
            //else the intent from Utils.createJustOpenIntent(this) is kept
        }

        if (intent != null) {
            // intent is reassigned above, so the anonymous classes below cannot capture it. The
            // clone gives them an effectively final reference.
            Intent fTapIntent = (Intent) intent.clone();

            RemoteMessage.Notification notification = fRemoteMessage.getNotification();

            // With an image URL, the notification is posted only after the bitmap loads into a
            // 180×180 target. A message with no notification part posts nothing here.
            if( notification != null && notification.getImageUrl() != null) {
                Uri imageUrl = notification.getImageUrl();
                final MyFirebaseMessagingService context = this;

                // Glide has to be started on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(context)
                                .load(imageUrl)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>(180, 180) {
                                    @Override
                                    public void onResourceReady(Bitmap finalBmp, GlideAnimation glideAnimation) {
                                        // notification was checked to be non-null before posting,
                                        // so reading it again inside the callback is fine.
                                        NotificationUtils.sendNotification(fRemoteMessage.getNotification().getTitle(),
                                                fRemoteMessage.getNotification().getBody(),
                                                finalBmp,
                                                fTapIntent,
                                                context);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        // Without its image the message is still shown.
                                        onResourceReady(null, null);
                                    }
                                });
                    }
                });



            } else if (notification != null) {
                NotificationUtils.sendNotification(fRemoteMessage.getNotification().getTitle(),
                        fRemoteMessage.getNotification().getBody(),
                        null,
                        intent,
                        this);
            }
        }
    }

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Persist token to third-party servers.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "ru.lordetro.android.squadtube")
                        .setSmallIcon(R.drawable.ic_bell_outline_white)
                        .setContentTitle("TEST")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ru.lordetro.android.squadtube",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(922 /* ID of notification */, notificationBuilder.build());
    }
}
