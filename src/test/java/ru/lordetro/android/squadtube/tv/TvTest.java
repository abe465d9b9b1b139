/*
 * Exercises the TV screens under Robolectric with StandIn started. TvMainActivity fills its grid
 * once the services it started have run, and a card opens the watch screen that the saved player
 * preference picks. The two TV watch activities switch streams through channel buttons and the
 * D-pad on the link's shared timeline, hide their channel bar after a timer, and save the first
 * video's time on pause. savedTime reads the first stored squad's lastTimeMillis on a worker
 * thread.
 */
package ru.lordetro.android.squadtube.tv;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.StandIn;
import ru.lordetro.android.squadtube.TestUtil;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.squadlist.SquadListRepository;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchViewModel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordetro.android.squadtube.TestUtil.onWorker;

/** The TV start screen and both TV watch screens. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    /**
     * B runs 30 s ahead of A, and C starts 600 s after A.
     */
    private static final String LINK = "http://watch.example/watch?id0=aaaVideo&t0=0&ct0=Alpha&id1=bbbVideo&t1=30&ct1=Bravo"
            + "&id2=cccVideo&t2=-600&ct2=Charlie";

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        StandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.resetSingletons();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the first stored squad is read, and each test that calls this stores one squad.
     */
    private static int savedTime() throws Exception {
        return onWorker(() -> SquadListRepository.getInstance(RuntimeEnvironment.getApplication()).getSquadsFromDBNow())
                .get(0).getSquadEntry().lastTimeMillis;
    }

    @Test
    public void hostShowsACardASquadAndACardOpensTheChosenPlayer() throws Exception {
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        TestUtil.runStartedServices();
        TvMainFragment grid = (TvMainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The test polls for up to 200 rounds of 20 ms until three cards arrive.
        for (int i = 0; i < 200 && grid.getAdapter().size() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(3, grid.getAdapter().size());
        Squad newest = (Squad) grid.getAdapter().get(0);
        assertEquals("Bravo: ночная вылазка", newest.getFirstVideoMetadata().videoTitle);

        // By default the click opens TvSquadWatchActivity, and PREF_PLAYER set to 1 in
        // usersettings makes the same click open TvSquadWatchYTPActivity.
        grid.onItemClicked(null, newest, null, null);
        assertEquals(TvSquadWatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.getSharedPreferences("usersettings", Context.MODE_PRIVATE).edit().putInt("PREF_PLAYER", 1).commit();
        grid.onItemClicked(null, newest, null, null);
        assertEquals(TvSquadWatchYTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelButtonsSwitchOnTheSharedTimelineTheUiHidesAndTheTimeIsSaved() throws Exception {
        Squad squad = TestUtil.storedSquad(LINK);
        ActivityController<TvSquadWatchActivity> controller = TestUtil.startedBy(TvSquadWatchActivity.class,
                context -> TvSquadWatchActivity.startSquadWatchActivity(squad, context));
        TvSquadWatchActivity activity = controller.get();
        SquadWatchViewModel model = new ViewModelProvider(activity).get(SquadWatchViewModel.class);
        // A at 100 s becomes B at 100000 + 30000 - 2000 = 128000 when button 3 is clicked.
        model.videoPlaying("aaaVideo", 100000);
        // three streamers: the third button is the second video's
        activity.findViewById(R.id.channel_button_3).performClick();
        idle();
        assertEquals("bbbVideo", model.getCurrentVideo().getValue().video.getVideoId());
        assertEquals(100000 + 30000 - 2000, model.getCurrentVideo().getValue().currentMillis);

        // with the D-pad: the centre key on the first video's button
        View alpha = activity.findViewById(R.id.channel_button_2);
        // Down and up are both sent to make a full key press, and B's 128000 maps back to A as
        // 128000 - 30000 - 2000 = 96000.
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        assertEquals("aaaVideo", model.getCurrentVideo().getValue().video.getVideoId());
        assertEquals(128000 - 30000 - 2000, model.getCurrentVideo().getValue().currentMillis);

        View channels = activity.findViewById(R.id.channels_layout);
        // This puts A at 100 s again, and with no later switch the pause below saves exactly
        // 100000.
        model.videoPlaying("aaaVideo", 100000);
        // the model's timer checks the wall clock when the looper's clock says the time is up
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Up to 50 more rounds of 20 ms let the hide reach the view.
        for (int i = 0; i < 50 && channels.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.GONE, channels.getVisibility());
        // A D-pad left press on the activity brings the channel bar back.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        assertEquals(View.VISIBLE, channels.getVisibility());

        controller.pause();
        Thread.sleep(300);
        assertEquals(100000, savedTime());
    }

    @Test
    public void youTubeApiScreenOpensAndSavesTheFirstVideosTime() throws Exception {
        Squad squad = TestUtil.storedSquad(LINK);
        ActivityController<TvSquadWatchYTPActivity> controller = TestUtil.startedBy(TvSquadWatchYTPActivity.class,
                context -> TvSquadWatchYTPActivity.startSquadWatchActivity(squad, context));
        SquadWatchViewModel model = new ViewModelProvider(controller.get()).get(SquadWatchViewModel.class);
        assertEquals("aaaVideo", model.getCurrentVideo().getValue().video.getVideoId());
        // the player cues the first video at 70 s; a channel button takes the player's position
        model.setCurrentVideo("aaaVideo", 70000, false);
        idle();
        controller.get().findViewById(R.id.channel_button_3).performClick();
        idle();
        assertEquals("bbbVideo", model.getCurrentVideo().getValue().video.getVideoId());
        controller.pause();
        Thread.sleep(300);
        // B's 98000 maps back to A's 68000, and one second less, 67000, is saved, as on the phone
        // API screen.
        assertEquals(70000 - 2000 - 1000, savedTime());
    }
}
