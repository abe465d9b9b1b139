/*
 * Robolectric tests that drive the older screens end to end. A shared link is routed to
 * MainActivityOld, which opens SetupSquadActivity; the add-video dialog and the drag and swipe
 * list then change the squad held by SquadsStorage. The old watch screen synchronizes, saves and
 * shares a link that parses back, and the ViewPager screen saves the squad time. Screens with no
 * videos close at once. Every test starts from reset singletons, a fresh server data set and a
 * deleted squadBase.db, and calls idle() after each step that waits on metadata loaded in the
 * background.
 */
package ru.lordetro.android.squadtube;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.squadwatch.ExViewPager;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivityOld;
import ru.lordetro.android.squadtube.utils.ItemTouchHelperAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older screens: the old list, squad setup and the two older watch screens. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() throws Exception {
        // Deletes the Room database file and nulls the process-wide instances, so none of them
        // stays bound to the application of an earlier test.
        TestUtil.resetSingletons();
        StandIn.start();
        // Removes squadBase.db as well, so no database file left by an earlier test is reopened
        // here.
        RuntimeEnvironment.getApplication().deleteDatabase("squadBase.db");
    }

    @After
    public void tearDown() throws Exception {
        // Resets again after the test, so the next test class gets no instances tied to this
        // test's application.
        TestUtil.resetSingletons();
    }

    /**
     * Each round runs the queued main-looper tasks and then sleeps 20 ms, so the 20 rounds give
     * background work about 400 ms to post its results back. A result that arrives later than that
     * is missed.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) { // metadata arrives from a background task
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Shares a text link the way another app would and follows the screens it opens. The setup
     * screen is built from the intent that the list recorded, and the method idles so that video
     * metadata has arrived before it returns.
     */
    private static SetupSquadActivity setupFromSharedLink(String link) throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        // resolveActivity reads the manifest's intent filters, so this fails if ACTION_SEND of
        // text/plain is routed to any other activity.
        assertEquals(MainActivityOld.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);
        MainActivityOld list = Robolectric.buildActivity(MainActivityOld.class, share).setup().get();
        // Robolectric does not launch started activities, so the intent the list started is taken
        // here and built by hand.
        Intent setup = shadowOf(list).getNextStartedActivity();
        assertEquals(SetupSquadActivity.class.getName(), setup.getComponent().getClassName());
        SetupSquadActivity activity = Robolectric.buildActivity(SetupSquadActivity.class, setup).setup().get();
        idle();
        return activity;
    }

    @Test
    public void sharedLinkOpensSetupAndTheDialogAddsAVideoToTheStoredSquad() throws Exception {
        SetupSquadActivity setup = setupFromSharedLink("https://youtu.be/alphaVid001");
        SquadsStorage storage = SquadsStorage.getInstance(setup);
        // The incomplete squad is the one the setup screen is building from the shared link.
        SquadStreamModel squad = storage.getIncompleteSquad();
        assertEquals("alphaVid001", squad.getVideos().get(0).getYoutubeId());

        AddVideoDialogFragment dialog = new AddVideoDialogFragment();
        dialog.show(setup.getSupportFragmentManager(), "add");
        idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        // The dialog's field is found by searching the view tree rather than by id.
        findEditText(shown.getWindow().getDecorView()).setText("https://youtu.be/bravoVid002");
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Adding a video finishes this setup screen and starts a new one, which is built from the
        // recorded intent on the next line.
        assertTrue(setup.isFinishing());
        setup = Robolectric.buildActivity(SetupSquadActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        idle();
        // The same squad object now has two videos, with the newly added one at index 0.
        assertEquals(2, squad.getVideos().size());
        assertEquals("bravoVid002", squad.getVideos().get(0).getYoutubeId());
        RecyclerView videos = setup.findViewById(R.id.video_list_view);
        // The RecyclerView creates no child rows until it is laid out, so it is given a full
        // screen size first.
        videos.layout(0, 0, 1080, 1920);
        assertEquals(View.GONE, setup.findViewById(R.id.empty_list_CardView).getVisibility());
        TextView title = videos.getChildAt(0).findViewById(R.id.video_list_item_video_title_TextView);
        // The row title comes from the metadata the server returned for bravoVid002.
        assertEquals("Bravo: финал турнира", title.getText().toString());

        // drag and swipe in the setup list
        ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter) videos.getAdapter();
        // Moving row 0 to row 1 swaps the two videos in the model, which puts alphaVid001 back in
        // front.
        assertTrue(adapter.onItemMove(0, 1));
        assertEquals("alphaVid001", squad.getVideos().get(0).getYoutubeId());
        // Dismissing row 1 removes bravoVid002 from both the model and the stored rows, as the
        // next two checks show.
        adapter.onItemDismiss(1);
        assertEquals(1, squad.getVideos().size());
        assertEquals(1, storage.queryVideosBySquadId(squad.getID()).size());

        // The stored list must hold a squad whose only video is alphaVid001. The old list screen
        // then shows one row for each stored squad.
        List<SquadStreamModel> stored = storage.getSquadList();
        assertTrue(stored.stream().anyMatch(s -> s.getVideos().size() == 1
                && "alphaVid001".equals(s.getVideos().get(0).getYoutubeId())));
        MainActivityOld oldList = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        idle();
        assertEquals(stored.size(), ((RecyclerView) oldList.findViewById(R.id.squad_RecyclerView)).getAdapter().getItemCount());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void oldWatchScreenShowsAPageAVideoSynchronizesAndSharesALinkThatParsesBack() throws Exception {
        // Keys are id<n> and t<n>, with t in seconds: t1 of -300 becomes a shift of -300000 ms, as
        // checked below.
        Bundle params = new Bundle();
        params.putString("id0", "alphaVid001");
        params.putString("t0", "0");
        params.putString("id1", "bravoVid001");
        params.putString("t1", "-300");
        WatchSquadActivityOld watch = Robolectric.buildActivity(WatchSquadActivityOld.class,
                WatchSquadActivityOld.newIntent(RuntimeEnvironment.getApplication(), params)).setup().get();
        idle();
        ViewPager pager = watch.findViewById(R.id.video_ViewPager);
        // The pager has one page per video.
        assertEquals(2, pager.getAdapter().getCount());

        // synchronization: the bar's 45 of 60 moves the shown video by 15 s plus 5 s doubled
        watch.findViewById(R.id.watch_synchronization_button).performClick();
        SeekBar bar = watch.findViewById(R.id.watch_synchronization_SeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Reports the change as coming from the user and then ends the touch, the same order a
        // real drag produces. The second button click then closes the bar, and the shift is read
        // back from storage.
        listener.onProgressChanged(bar, 45, true);
        listener.onStopTrackingTouch(bar);
        watch.findViewById(R.id.watch_synchronization_button).performClick();
        // The watch screen's intent carries the id of the squad it stored. Video 1 keeps its
        // -300000 ms because only the shown video was moved.
        SquadStreamModel stored = SquadsStorage.getInstance(watch).getSquad(watch.getIntent().getStringExtra("EXTRA_SQUAD_ID"));
        assertEquals(25000, stored.getVideos().get(0).getShift());
        assertEquals(-300000, stored.getVideos().get(1).getShift());

        watch.findViewById(R.id.watch_share_button).performClick();
        Intent chooser = shadowOf(watch).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("http://"));
        // Parsing the shared link gives back each id and shift, including the 25000 ms set by
        // synchronization.
        Squad parsed = new Squad(link);
        assertEquals("alphaVid001", parsed.getVideoEntries()[0].getVideoId());
        assertEquals(25000, parsed.getVideoEntries()[0].getShift());
        assertEquals("bravoVid001", parsed.getVideoEntries()[1].getVideoId());
        assertEquals(-300000, parsed.getVideoEntries()[1].getShift());

        // a player that fails to start does not hold back the next one
        VideoEntryOld second = stored.getVideos().get(1);
        int toasts = ShadowToast.shownToastCount();
        // This player view fails at once with INTERNAL_ERROR, and the test waits until that
        // failure shows a toast.
        PlayerDispatcher.getInstance().initPlayer(new YouTubePlayerView(watch) {
            @Override
            public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.INTERNAL_ERROR);
            }
        }, second.getYoutubeId(), second);
        // Each idle() call lasts about 400 ms, so this waits at most about 40 s for the toast.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) idle();
        // The real player for the same video must still initialize after the failure. If the
        // failed start blocked the dispatcher, mYouTubePlayer would stay null.
        PlayerDispatcher.getInstance().initPlayer(second.getPlayerView(), second.getYoutubeId(), second);
        for (int i = 0; i < 100 && second.mYouTubePlayer == null; i++) idle();
        assertNotNull(second.mYouTubePlayer);
    }

    @Test
    public void oldScreensCloseWithoutVideosAndTheOldListOpensEachIntentOnce() throws Exception {
        // neither a query nor a squad id; a query without a first id
        assertTrue(Robolectric.buildActivity(WatchSquadActivityOld.class).create().get().isFinishing());
        // An empty bundle has no id0, so the squad has no videos and the screen finishes during
        // create.
        assertTrue(Robolectric.buildActivity(SquadWatchActivityOld.class, SquadWatchActivityOld.newIntent(
                RuntimeEnvironment.getApplication(), new Bundle())).create().get().isFinishing());

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/alphaVid001");
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), MainActivityOld.class)
                .putExtra(MainActivityOld.EXTRA_SQUAD_ID, "squad-1");
        // For each intent, a share and a squad id, the list starts exactly one screen on setup.
        // After pause and resume, as when returning from that screen, it starts none, so the
        // intent is not handled a second time.
        for (Intent intent : new Intent[]{share, byId}) {
            ActivityController<MainActivityOld> list = Robolectric.buildActivity(MainActivityOld.class, intent).setup();
            assertNotNull(shadowOf(list.get()).getNextStartedActivity());
            list.pause().resume(); // back from the screen it opened
            assertNull(shadowOf(list.get()).getNextStartedActivity());
        }
    }

    @Test
    public void addingAVideoKeepsTheActiveOneAndRemovingTheIncompleteSquadForgetsIt() {
        SquadStreamModel model = new SquadStreamModel(new VideoEntryOld[]{
                new VideoEntryOld("", "aaaVideo", 0), new VideoEntryOld("", "bbbVideo", 0)});
        model.setSynchronizationMode(true); // before any video is shown
        // Makes index 1, bbbVideo, the active video before a new one is added.
        model.setActive(1);
        model.addVideoByUri(Uri.parse("https://youtu.be/cccVideo"));
        // Adding a video must leave the active video on bbbVideo, even if the new video is placed
        // before it.
        assertEquals("bbbVideo", model.getCurrentVideo().getYoutubeId());

        SquadsStorage storage = SquadsStorage.getInstance(RuntimeEnvironment.getApplication());
        storage.addSquad(model);
        storage.setIncompleteSquad(model);
        // Removing a squad that is also the incomplete one clears the incomplete reference.
        storage.removeSquad(model.getID());
        assertNull(storage.getIncompleteSquad());
    }

    @Test
    public void olderViewPagerScreenOpensAPageAVideoAndSavesTheSquadTime() throws Exception {
        // storedSquad inserts metadata and the squad on the worker thread, then waits until the
        // repository lists the squad. Here B starts 30 s and C 10 s after A.
        Squad squad = TestUtil.storedSquad("http://watch.example/watch?id0=aaaVideo&id1=bbbVideo&t1=30&id2=cccVideo&t2=10");
        // The screen reads the time from the squad object it is given, so the time is set before
        // the screen starts.
        squad.getSquadEntry().lastTimeMillis = 60000;
        ActivityController<SquadWatchActivityOld> controller = TestUtil.startedBy(SquadWatchActivityOld.class,
                context -> SquadWatchActivityOld.startSquadWatchActivity(squad, context));
        idle();
        ExViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The screen opens on index 1, the second video.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idle();
        controller.pause();
        // Pausing saves the time; the short sleep lets that write finish before it is read back on
        // the worker thread, which Room requires.
        Thread.sleep(300);
        // 60 s in A opens B at 90 s, which is 69 s in C (one second back); saved as A's time,
        // again one second back
        assertEquals(58000, TestUtil.onWorker(() -> ru.lordetro.android.squadtube.squadlist.SquadListRepository
                .getInstance(RuntimeEnvironment.getApplication()).getSquadsFromDBNow()).get(0).getSquadEntry().lastTimeMillis);
    }
}
