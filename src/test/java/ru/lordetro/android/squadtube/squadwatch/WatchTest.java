/*
 * Drives SquadWatchActivity and SquadWatchYTPActivity under Robolectric with a three-stream squad
 * link. It checks which video is current and at what millisecond through the SquadWatchViewModel
 * taken from each activity. Switching streams maps the position through the link's t offsets with
 * a 2 s rewind. Pausing writes a time on the first video's timeline into the stored squad, and an
 * app link both opens the screen and starts AddSquadIntentService. Singletons are reset before and
 * after each test.
 */
package ru.lordetro.android.squadtube.squadwatch;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.TestUtil;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.sync.AddSquadIntentService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordetro.android.squadtube.TestUtil.onWorker;

/** Both phone watch screens: pages, the shared timeline, the saved squad time, app links. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    // B starts 30 s into its video when A starts; C's stream begins 10 minutes after A's
    private static final String LINK = "http://watch.example/watch?id0=aaaVideo&t0=0&ct0=Alpha&id1=bbbVideo&t1=30&ct1=Bravo"
            + "&id2=cccVideo&t2=-600&ct2=Charlie";

    private SquadListRepository repository;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        repository = SquadListRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.resetSingletons();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ViewModelProvider on the activity returns the instance held in that activity's store, so the
     * test sees the same model the screen drives.
     */
    private static SquadWatchViewModel model(androidx.fragment.app.FragmentActivity activity) {
        return new ViewModelProvider(activity).get(SquadWatchViewModel.class);
    }

    @Test
    public void squadOpensWithAPagePerStreamerOnTheSharedTimeline() {
        Squad squad = new Squad(LINK);
        SquadWatchActivity activity = TestUtil.startedBy(SquadWatchActivity.class,
                context -> SquadWatchActivity.startSquadWatchActivity(squad, context)).get();
        ExViewPager pager = activity.findViewById(R.id.pager);
        // There is one page per id in the link, and the page titles come from the ct parameters.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Bravo", pager.getAdapter().getPageTitle(1));

        SquadWatchViewModel model = model(activity);
        // A at 100 s maps to B at 100000 + 30000 = 130000, and the 2 s rewind gives 128000.
        model.videoPlaying("aaaVideo", 100000);
        pager.setCurrentItem(1);
        idle();
        SquadWatchViewModel.VideoStateModel current = model.getCurrentVideo().getValue();
        assertEquals("bbbVideo", current.video.getVideoId());
        // the same moment in B's video, two seconds back
        assertEquals(100000 + 30000 - 2000, current.currentMillis);

        // Charlie has not started, so the current video stays B. A's time is 128000 - 30000 - 2000
        // = 96000, and C starts at 600000, which leaves 504000 ms, shown as 8:24.
        pager.setCurrentItem(2);
        idle();
        assertEquals("bbbVideo", model.getCurrentVideo().getValue().video.getVideoId());
        assertEquals("Стрим Charlie начнётся через 8:24", ShadowToast.getTextOfLatestToast());

        // With A set to 60 s long, A's time of 96000 lies 36000 ms past its end, so the toast
        // reads 0:36.
        model.setMaxMillis("aaaVideo", 60000);
        pager.setCurrentItem(0);
        idle();
        assertEquals("Стрим Alpha закончился 0:36 назад", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausingSavesTheSquadTimeAndReopeningStartsThere() throws Exception {
        // The squad is stored first, so the row read back after the pause is this squad's.
        Squad squad = TestUtil.storedSquad(LINK);
        ActivityController<SquadWatchActivity> first = TestUtil.startedBy(SquadWatchActivity.class,
                context -> SquadWatchActivity.startSquadWatchActivity(squad, context));
        SquadWatchViewModel model = model(first.get());
        model.videoPlaying("aaaVideo", 50000);
        ((ExViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // Pausing triggers the save, and the 300 ms sleep gives it time before the database is
        // read on a worker.
        first.pause();
        Thread.sleep(300);

        Squad saved = onWorker(() -> repository.getSquadsFromDBNow()).get(0);
        // the position in B's video (50 s + 30 s - 2 s) is kept as A's time
        assertEquals(48000, saved.getSquadEntry().lastTimeMillis);
        // closing the screen ends the view model's thread
        java.lang.reflect.Field field = SquadWatchViewModel.class.getDeclaredField("mHandlerThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(model);
        first.get().finish();
        first.stop().destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Opening the screen with the saved squad resumes on A at the stored 48000 rather than at
        // the start.
        SquadWatchActivity second = TestUtil.startedBy(SquadWatchActivity.class,
                context -> SquadWatchActivity.startSquadWatchActivity(saved, context)).get();
        SquadWatchViewModel.VideoStateModel current = model(second).getCurrentVideo().getValue();
        assertEquals("aaaVideo", current.video.getVideoId());
        assertEquals(48000, current.currentMillis);
    }

    @Test
    public void appLinkOpensTheWatchScreenAndAddsTheSquad() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // The manifest's intent filter must route this link to the watch activity.
        assertEquals(SquadWatchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        SquadWatchActivity activity = Robolectric.buildActivity(SquadWatchActivity.class, link).setup().get();
        assertEquals(3, ((ExViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // The same link is handed on to AddSquadIntentService, with the URL as the intent's data.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AddSquadIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(LINK, service.getDataString());
    }

    @Test
    public void youTubeApiScreenSwitchesChannelsAndSavesTheFirstVideosTime() throws Exception {
        Squad squad = TestUtil.storedSquad(LINK);
        ActivityController<SquadWatchYTPActivity> controller = TestUtil.startedBy(SquadWatchYTPActivity.class,
                context -> SquadWatchYTPActivity.startSquadWatchActivity(squad, context));
        SquadWatchYTPActivity activity = controller.get();
        SquadWatchViewModel model = model(activity);
        assertEquals("aaaVideo", model.getCurrentVideo().getValue().video.getVideoId());

        // three streamers: the second button is the first video's, the third the second's
        Button bravo = activity.findViewById(R.id.channel_button_3);
        assertEquals("Channel", bravo.getText().toString());
        // setMillis sets the position of the current video, A, and the click maps 70 s to B as
        // 70000 + 30000 - 2000 = 98000.
        model.setMillis(70000);
        bravo.performClick();
        idle();
        assertEquals("bbbVideo", model.getCurrentVideo().getValue().video.getVideoId());
        assertEquals(70000 + 30000 - 2000, model.getCurrentVideo().getValue().currentMillis);

        // B's 98000 maps back to A's 98000 - 30000 = 68000, and this screen stores 67000. The
        // pager screen above stored 48000 with no such extra second.
        controller.pause();
        Thread.sleep(300);
        // back on A's timeline, one second earlier
        assertEquals(70000 - 2000 - 1000, onWorker(() -> repository.getSquadsFromDBNow()).get(0).getSquadEntry().lastTimeMillis);
    }
}
