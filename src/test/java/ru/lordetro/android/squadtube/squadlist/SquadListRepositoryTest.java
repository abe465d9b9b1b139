/*
 * Checks SquadListRepository against a Robolectric database. Rows are inserted through the
 * repository's ...Now methods on the onWorker thread and read back. filterNewSquads sorts incoming
 * squads into delete, newer and new lists, and those results are then applied to the database. A
 * second test checks that the list LiveData is filtered by the channel set on SquadListViewModel.
 * Each test resets the singletons before it takes the repository from getInstance.
 */
package ru.lordetro.android.squadtube.squadlist;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordetro.android.squadtube.TestUtil.onWorker;

/** The diff rule of the sync, against squads stored and read back through the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class SquadListRepositoryTest {
    private SquadListRepository repository;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, so the repository taken on the next line is the one made after
        // the reset.
        ru.lordetro.android.squadtube.TestUtil.resetSingletons();
        repository = SquadListRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Every field is derived from the id, so the channelId of "b1" is "UCb1", which the channel
     * filter test below depends on.
     */
    private static VideoMetadata metadata(String videoId) {
        VideoMetadata m = new VideoMetadata();
        m.videoId = videoId;
        m.videoTitle = "Title " + videoId;
        m.channelId = "UC" + videoId;
        m.channelTitle = "Channel " + videoId;
        return m;
    }

    @Test
    public void newNewerAndDeleteVersionsAreSortedOut() throws Exception {
        final String storedA = "http://watch.example/watch?id0=a1&id1=a2&v=2";
        final String storedD = "http://watch.example/watch?id0=d1&v=1";
        List<Squad> stored = onWorker(() -> {
            // The array holds a null between a2 and d1, and the test goes on only if the insert
            // copes with it.
            repository.insertNewVideoMetadatasNow(new VideoMetadata[]{metadata("a1"), metadata("a2"), null, metadata("d1")});
            repository.insertNewSquadsNow(Arrays.asList(new Squad(storedA), new Squad(storedD)));
            return repository.getSquadsFromDBNow();
        });
        assertEquals(2, stored.size());
        // The order the rows come back in is not assumed: the squad whose id is a1 is taken from
        // whichever slot holds it.
        Squad readA = stored.get(0).getId().equals("a1") ? stored.get(0) : stored.get(1);
        assertEquals(storedA, readA.getSquadEntry().squadUrl);
        assertTrue(readA.getPlayersHTML().contains("watch?v=a2"));
        assertEquals("Title a1", readA.getVideoEntries()[0].getMetadata().videoTitle);

        // These are the same two videos as stored A, given in the other order and at version 3
        // over the stored 2, and the asserts show this counts as a newer version rather than a new
        // squad.
        Squad newerA = new Squad("http://watch.example/watch?id0=a2&id1=a1&v=3");
        Squad sameD = new Squad(storedD);
        Squad newB = new Squad("http://watch.example/watch?id0=b1&v=1");
        Squad deleteD = new Squad("http://watch.example/watch?id0=d1&v=667");
        // A version 667 of a squad that was never stored lands in no list, and so does sameD,
        // whose version is already stored.
        Squad deleteUnknown = new Squad("http://watch.example/watch?id0=x1&v=667");
        List<Squad>[] result = repository.filterNewSquads(
                Arrays.asList(newerA, sameD, newB, deleteD, deleteUnknown), stored);

        // index 0: version 667 of a stored squad (the sync deletes it); 1: newer version; 2: new
        assertEquals(Arrays.asList(deleteD), result[0]);
        assertEquals(Arrays.asList(newerA), result[1]);
        assertEquals(Arrays.asList(newB), result[2]);
        // filterNewSquads also writes version 3 into newerA's entry and attaches an entry to
        // deleteD, and the update and delete below work through those entries.
        assertEquals(3, newerA.getSquadEntry().version);
        assertNotNull(deleteD.getSquadEntry());

        List<Squad> after = onWorker(() -> {
            repository.updateSquadNow(newerA);
            repository.deleteSquadNow(deleteD);
            return repository.getSquadsFromDBNow();
        });
        // Of the two stored squads, D is deleted and A is updated in place, which leaves one row
        // with newerA's URL and version 3.
        assertEquals(1, after.size());
        assertEquals(newerA.getSquadUrl(), after.get(0).getSquadUrl());
        assertEquals(3, onWorker(() -> SquadTubeDatabase.getInstance(RuntimeEnvironment.getApplication())
                .squadEntryDao().getAllSquadEntriesNow().get(0).version).intValue());
    }

    @Test
    public void channelChosenAsTheListScreenOpensFiltersTheList() throws Exception {
        onWorker(() -> {
            repository.insertNewVideoMetadatasNow(new VideoMetadata[]{metadata("a1"), metadata("b1")});
            repository.insertNewSquadsNow(Arrays.asList(new Squad("http://watch.example/watch?id0=a1"),
                    new Squad("http://watch.example/watch?id0=b1")));
            return null;
        });
        // The database's emissions for the inserts are awaited first: one of them that is still on its
        // way when the channel is chosen carries the list filtered for no channel.
        List<List<Squad>> loaded = new ArrayList<>();
        repository.getSquadList(null).observeForever(loaded::add);
        idleUntil(loaded, 2);
        SquadListViewModel model = new SquadListViewModel(RuntimeEnvironment.getApplication());
        // "UCb1" is the channelId that metadata gives to b1, so only that squad should remain in
        // the filtered list.
        model.setAuthorId("UCb1");
        List<List<Squad>> shown = new ArrayList<>();
        model.getSquadListObservable().observeForever(shown::add);
        idleUntil(shown, 1);
        // Only the last emission is checked, since earlier ones may still carry the list from
        // before the filter applied.
        List<Squad> last = shown.get(shown.size() - 1);
        assertEquals(1, last.size());
        assertEquals("b1", last.get(0).getId());
    }

    /** Idles the main looper, up to 2 s, until the last list shown has the given size. */
    private static void idleUntil(List<List<Squad>> shown, int size) throws InterruptedException {
        // 100 rounds of idling plus a 20 ms sleep come to about 2 s. On timeout the method returns
        // quietly and the caller's asserts report the failure.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.isEmpty() && shown.get(shown.size() - 1) != null && shown.get(shown.size() - 1).size() == size) return;
            Thread.sleep(20);
        }
    }
}
