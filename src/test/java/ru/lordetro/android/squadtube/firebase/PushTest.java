/*
 * Robolectric tests that build push messages the way the messaging library receives them and pass
 * them to MyFirebaseMessagingService. Each test waits for the single posted notification and
 * checks its title, text, large icon and the intent its tap would send. One test also starts
 * MainActivity with the extras a tray-delivered tap carries, and the refresh test checks that the
 * tap starts a sync service. The image is loaded asynchronously, so posted() polls both the looper
 * and real time.
 */
package ru.lordetro.android.squadtube.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import ru.lordetro.android.squadtube.MainActivity;
import ru.lordetro.android.squadtube.StandIn;
import ru.lordetro.android.squadtube.TestUtil;
import ru.lordetro.android.squadtube.firebase.fcm.MessageProcessor;
import ru.lordetro.android.squadtube.firebase.fcm.MyFirebaseMessagingService;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncIntentService;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to the messaging service as the push server would, and their taps. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        StandIn.start();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.resetSingletons();
    }

    /** A message with a notification part and data, in the form the messaging library receives it. */
    private static RemoteMessage message(String image, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m1");
        // The gcm.n keys form the notification part; the data pairs are added after them.
        bundle.putString("gcm.n.e", "1"); // the message has a notification part
        bundle.putString("gcm.n.title", "Новый отряд");
        bundle.putString("gcm.n.body", "Финал турнира");
        if (image != null) bundle.putString("gcm.n.image", image);
        // data is read as alternating key and value, so it must have an even length.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static Notification posted() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Polls for up to 200 rounds of 50 ms looper time plus a 20 ms real sleep, then requires
        // exactly one notification.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Intent tapOf(Notification notification) {
        // getSavedIntent returns the intent that the notification's PendingIntent was built from.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageWithoutDataOpensTheApp() throws Exception {
        // Without data, a tap opens MainActivity, and with no image there is no large icon.
        // onNewToken is only called, with nothing checked.
        service.onMessageReceived(message(null));
        Notification notification = posted();
        assertEquals("Новый отряд", shadowOf(notification).getContentTitle());
        assertEquals("Финал турнира", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(), tapOf(notification).getComponent().getClassName());
        assertNull(notification.getLargeIcon());
        service.onNewToken("token-1");
    }

    @Test
    public void imageOfTheMessageIsShown() throws Exception {
        // An image that loads becomes the notification's large icon.
        service.onMessageReceived(message("https://i.ytimg.com/vi/alphaVid002/mqdefault.jpg"));
        assertNotNull(posted().getLargeIcon());
    }

    @Test
    public void imageThatFailsToLoadLeavesTheMessageWithoutIt() throws Exception {
        // When the image fails to load, the notification is still posted, just without the icon.
        service.onMessageReceived(message("https://content.example/content/no-such-image.jpg"));
        assertNull(posted().getLargeIcon());
    }

    @Test
    public void redirectTapOpensTheLink() throws Exception {
        String link = "http://watch.example/watch?id0=alphaVid002";
        // With a redirect key, the tap is an ACTION_VIEW of the link itself.
        service.onMessageReceived(message(null, MessageProcessor.KEY_REDIRECT_TO, link));
        Intent tap = tapOf(posted());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(link, tap.getDataString());

        // delivered by the system tray instead, the tap reaches MainActivity with the message's data
        Intent trayTap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MessageProcessor.KEY_GOOGLE_MESSAGE_ID, "m2").putExtra(MessageProcessor.KEY_REDIRECT_TO, link);
        // A message id together with a redirect extra makes MainActivity start a view of the link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, trayTap).setup().get();
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshTapStartsASync() throws Exception {
        // Initializing starts a first sync. The empty loop drains it, so the service checked below
        // can only come from the tap.
        SquadTubeSyncUtils.initialize(RuntimeEnvironment.getApplication());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the first launch's sync
        }
        service.onMessageReceived(message(null, MessageProcessor.KEY_REFRESH_SQUAD_LIST, "1"));
        // Opening MainActivity with the tap's intent starts the sync service.
        Robolectric.buildActivity(MainActivity.class, tapOf(posted())).setup();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SquadTubeSyncIntentService.class.getName(), sync.getComponent().getClassName());
    }
}
