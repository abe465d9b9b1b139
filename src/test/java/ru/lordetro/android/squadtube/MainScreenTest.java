package ru.lordetro.android.squadtube;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.lordetro.android.squadtube.sync.SquadTubeSyncIntentService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the squad list filled by the first sync, its filter, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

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

    /** Does the host's part for the services the app started: runs them. */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SquadTubeSyncIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                // IntentService handles it on its own worker thread
                Robolectric.buildService(SquadTubeSyncIntentService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    static RecyclerView waitForSquads(MainActivity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.squad_RecyclerView);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.squad_list_item_TextView)).getText().toString();
    }

    @Test
    public void startsOnTheSquadListFilledByTheFirstSyncNewestFirst() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.squads), activity.getTitle().toString());
        runStartedServices();
        RecyclerView list = waitForSquads(activity, 3);
        assertEquals("Bravo: ночная вылазка", rowTitle(list, 0));
        assertEquals("Charlie: финал турнира", rowTitle(list, 1));
        assertEquals("Alpha: рейд на базу", rowTitle(list, 2));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String players = ((TextView) row.findViewById(R.id.players_TextView)).getText().toString();
        assertTrue(players, players.contains("Bravo") && players.contains("Charlie"));
        assertFalse(((TextView) row.findViewById(R.id.date_TextView)).getText().toString().isEmpty());
        // the recurring sync is scheduled
        assertEquals(1, RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }
}
