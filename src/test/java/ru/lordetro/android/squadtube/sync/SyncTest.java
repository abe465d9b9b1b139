/*
 * Runs SquadTubeSyncIntentService and AddSquadIntentService directly through onHandleIntent on the
 * onWorker thread, with StandIn started before each test, and reads the results back through the
 * DAOs. The tests cover where the sync takes its data: the files written by ContentFetcher.main
 * while they are fresh, and the API otherwise. They also cover how squad versions replace or
 * delete stored squads, the timed notification check for subscribed authors, and which links the
 * add service accepts.
 */
package ru.lordetro.android.squadtube.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.lordetro.android.squadtube.StandIn;
import ru.lordetro.android.squadtube.TestUtil;
import ru.lordetro.android.squadtube.persistence.AuthorEntity;
import ru.lordetro.android.squadtube.persistence.SquadEntry;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;
import ru.lordetro.android.squadtube.webapp.ContentFetcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordetro.android.squadtube.TestUtil.onWorker;

/** The sync service, the subscribed-author check and adding a squad by link, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The second stream begins 300 s after the first. Tests append further parameters and versions
     * to this link.
     */
    private static final String RAID = "http://watch.example/watch?id0=alphaVid001&t0=0&id1=bravoVid001&t1=-300";

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.resetSingletons();
    }

    private SquadTubeDatabase db() {
        return SquadTubeDatabase.getInstance(context);
    }

    /**
     * A fresh service is built on each call, and onHandleIntent runs inside onWorker, which
     * returns a value, so sync() returns only after the whole run has finished.
     */
    private void sync() throws Exception {
        SquadTubeSyncIntentService service = Robolectric.buildService(SquadTubeSyncIntentService.class).create().get();
        onWorker(() -> { service.onHandleIntent(new Intent(context, SquadTubeSyncIntentService.class)); return null; });
    }

    private List<String> squadUrls() throws Exception {
        return onWorker(() -> {
            List<String> urls = new ArrayList<>();
            for (SquadEntry e : db().squadEntryDao().getAllSquadEntriesNow()) urls.add(e.squadUrl);
            return urls;
        });
    }

    @Test
    public void syncFillsSquadsVideosAndAuthorsFromTheApiWithoutContent() throws Exception {
        sync();
        List<String> urls = squadUrls();
        assertEquals(3, urls.size());
        // The raid is stored as RAID with &v=1 appended, while the other checked URL has no v
        // parameter.
        assertTrue(urls.contains(RAID + "&v=1"));
        assertTrue(urls.contains("http://watch.example/watch?id0=bravoVid003&id1=charlieV002&t1=-120"));
        assertEquals("Alpha: финал турнира", onWorker(() -> db().videoMetadataDao().getVideoMetadataNow("alphaVid002")).videoTitle);
        // with no content host files, the authors come from the API
        List<AuthorEntity> authors = onWorker(() -> db().authorEntityDao().getAllAuthorEntitiesNow());
        assertEquals(3, authors.size());
        assertNotNull(authors.get(0).thumbnailUrl);
    }

    @Test
    public void freshContentHostIsReadAndStaleContentFallsBackToTheApi() throws Exception {
        // The content files are written first, so this sync reads them, and every author's
        // thumbnail then follows the ytimg pattern built from its id.
        ContentFetcher.main(new String[0]);
        String delta = "http://watch.example/watch?id0=deltaVid001&id1=charlieV001";
        // These rows are added after the fetch, so the fresh content lacks them and the sync right
        // after still finds only 3 squads.
        StandIn.addRows("channel\tUCdelta\tDelta Games",
                "video\tdeltaVid001\tUCdelta\t2026-11-20T08:00:00Z\tDelta: рейд на базу",
                "comment\tcmt9\t9-vwrph9-zo\t2026-11-20T09:00:00Z\tsquadtube " + delta);
        sync();
        assertEquals(3, squadUrls().size());
        for (AuthorEntity author : onWorker(() -> db().authorEntityDao().getAllAuthorEntitiesNow())) {
            assertEquals("https://i.ytimg.com/ch/" + author.id + "/default.jpg", author.thumbnailUrl);
        }

        Path content = StandIn.CONTENT.resolve("content.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(content), StandardCharsets.UTF_8));
        // Moving the timestamp six days back makes the content stale, so the next sync goes to the
        // API, which now has the Delta rows.
        json.put("SQUADTUBE_TIMESTAMP_TAG", System.currentTimeMillis() - Duration.ofDays(6).toMillis());
        Files.write(content, json.toString().getBytes(StandardCharsets.UTF_8));
        sync();
        assertTrue(squadUrls().contains(delta));
        assertEquals("Delta: рейд на базу", onWorker(() -> db().videoMetadataDao().getVideoMetadataNow("deltaVid001")).videoTitle);
        // the new channel is not in allAuthors.json, so its thumbnail comes from the API
        assertTrue(onWorker(() -> db().authorEntityDao().getAllAuthorEntitiesNow()).stream()
                .anyMatch(a -> a.id.equals("UCdelta") && "https://i.ytimg.com/ch/UCdelta/default.jpg".equals(a.thumbnailUrl)));
    }

    @Test
    public void newerVersionUpdatesAndVersion667DropsAStoredSquad() throws Exception {
        sync();
        // Three comments follow. The first is RAID at version 2 with an extra parameter. The
        // second is version 667 of the stored bravo/charlie squad with its ids in the other order.
        // The third is version 667 of a squad that was never stored.
        StandIn.addRows(
                "comment\tcmt10\t9-vwrph9-zo\t2026-11-21T09:00:00Z\tsquadtube " + RAID + "&t1_900=-310&v=2",
                "comment\tcmt11\t9-vwrph9-zo\t2026-11-21T10:00:00Z\tsquadtube http://watch.example/watch?id0=charlieV002&id1=bravoVid003&v=667",
                "comment\tcmt12\t9-vwrph9-zo\t2026-11-21T11:00:00Z\tsquadtube http://watch.example/watch?id0=zuluVid001&v=667");
        sync();
        List<String> urls = squadUrls();
        // 3 stored - 1 deleted = 2: the raid's row is replaced by its version 2 URL, and the
        // unknown 667 adds nothing.
        assertEquals(2, urls.size());
        assertTrue(urls.contains(RAID + "&t1_900=-310&v=2"));
        assertFalse(urls.contains(RAID + "&v=1"));
    }

    @Test
    public void subscribedAuthorWithANewVideoIsNotifiedOncePerPeriod() throws Exception {
        ContentFetcher.main(new String[0]);
        sync();
        onWorker(() -> {
            for (AuthorEntity author : db().authorEntityDao().getAllAuthorEntitiesNow()) {
                // Every author but UCalpha is subscribed, and each last-videos list holds one
                // known id, so only a video outside that list counts as new.
                author.isSubscribed = !author.id.equals("UCalpha");
                author.lastThreeVideos = author.id.equals("UCbravo") ? "bravoVid003&" : "charlieV002&";
                db().authorEntityDao().updateAuthorEntity(author);
            }
            return null;
        });
        sync();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertTrue("the check waits 90 minutes", shadowOf(manager).getAllNotifications().isEmpty());

        // Setting the stored check time 91 minutes back puts it past the 90-minute wait, so the
        // next sync runs the check.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PREFERENCE_SUBSCRIBED_AUTHORS_TIME",
                System.currentTimeMillis() - Duration.ofMinutes(91).toMillis()).commit();
        sync();
        // The test polls for the notification for up to 200 rounds of 50 ms of looper time plus a
        // 20 ms sleep.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // the live stream wins over the latest upload; the bravo channel has nothing new
        assertEquals("Charlie: прямой эфир", shadowOf(notifications.get(0)).getContentText());
        assertNotNull(notifications.get(0).getLargeIcon());
        AuthorEntity charlie = onWorker(() -> db().authorEntityDao().getSubscribedAuthorEntitiesNow()).stream()
                .filter(a -> a.id.equals("UCcharlie")).findFirst().get();
        // The live id is put in front of the known list, and each id ends with &.
        assertEquals("charlieLive&charlieV002&", charlie.lastThreeVideos);
    }

    @Test
    public void addSquadServiceAddsALinkOnTheAppHostOnly() throws Exception {
        AddSquadIntentService service = Robolectric.buildService(AddSquadIntentService.class).create().get();
        String link = "http://watch.example/watch?id0=alphaVid002&id1=bravoVid003";
        onWorker(() -> {
            // Only the link on watch.example is stored and the other.example one is dropped. The
            // one accepted link, with its two videos, leaves two authors.
            service.onHandleIntent(new Intent().setData(Uri.parse(link)));
            service.onHandleIntent(new Intent().setData(Uri.parse("http://other.example/watch?id0=bravoVid001")));
            return null;
        });
        assertEquals(List.of(link), squadUrls());
        assertEquals(2, onWorker(() -> db().authorEntityDao().getAllAuthorEntitiesNow()).size());
    }
}
