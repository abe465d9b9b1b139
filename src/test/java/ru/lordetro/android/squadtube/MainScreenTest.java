/*
 * Drives MainActivity in Robolectric against the servers that StandIn.start brings up. Most tests
 * build the activity, run the services it started and poll until a list reaches the expected row
 * count. Each poll sleeps briefly and idles the main looper. Only then are clicks, drawer choices,
 * saved preferences, the rate prompt, the watch-squad link and the scheduled job checked. Every
 * poll is bounded, so a list that never fills ends in a failure, not a hang.
 */
package ru.lordetro.android.squadtube;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;
import ru.lordetro.android.squadtube.squadlist.RateItFragment;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivity;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchYTPActivity;
import ru.lordetro.android.squadtube.sync.SquadTubeFirebaseJobService;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncIntentService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the squad list filled by the first sync, its filter, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        // The reset runs before StandIn starts and again after each test, so shared instances from
        // one test don't carry state into the next.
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
     * Polls at most 200 times, 20 ms apart, because the rows arrive asynchronously and reach the
     * adapter only when the main looper runs what was posted.
     */
    static RecyclerView waitForSquads(MainActivity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.squad_RecyclerView);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(20);
            idle();
        }
        // Reached when the loop runs out, so a short list fails here showing the count it did
        // reach.
        assertEquals(count, list.getAdapter().getItemCount());
        // A fixed 1080 by 4000 px measure and layout makes the RecyclerView bind its rows; without
        // a layout findViewHolderForAdapterPosition returns null, and the row lookups in the tests
        // need the view holders.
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
        // Robolectric records started services without running them, so the sync that the activity
        // started only happens here.
        TestUtil.runStartedServices();
        RecyclerView list = waitForSquads(activity, 3);
        assertEquals("Bravo: ночная вылазка", rowTitle(list, 0));
        assertEquals("Charlie: финал турнира", rowTitle(list, 1));
        assertEquals("Alpha: рейд на базу", rowTitle(list, 2));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String players = ((TextView) row.findViewById(R.id.players_TextView)).getText().toString();
        // The players text must name both channels of the first squad; it is also the failure
        // message, so a miss shows what was there.
        assertTrue(players, players.contains("Bravo") && players.contains("Charlie"));
        assertFalse(((TextView) row.findViewById(R.id.date_TextView)).getText().toString().isEmpty());
        // the recurring sync is scheduled
        assertEquals(1, RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    /**
     * Builds MainActivity and waits until the first sync lists all three squads, the starting
     * point of several tests below.
     */
    private static MainActivity filledMainActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.runStartedServices();
        waitForSquads(activity, 3);
        return activity;
    }

    /**
     * Calls the activity's drawer listener with the menu item instead of tapping the drawer, then
     * idles so the fragment transaction or dialog it starts has run.
     */
    private static void select(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void choosingAnAuthorFiltersTheList() throws Exception {
        MainActivity activity = filledMainActivity();
        // The author spinner is the action view of a toolbar menu item, not a view in the layout.
        Spinner spinner = (Spinner) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.authors_spinner).getActionView();
        // "Все каналы", shortened to its first word as every title is
        assertEquals("Все", ((Author) spinner.getAdapter().getItem(0)).getChannelTitle());
        // Alpha is found by channel title, so the test doesn't depend on its place in the adapter.
        int alpha = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if ("Alpha".equals(((Author) spinner.getAdapter().getItem(i)).getChannelTitle())) alpha = i;
        }
        // Invokes the listener as a user's choice would; Alpha's filter leaves 2 of the 3 squads,
        // and index 0, the all-channels entry, brings back all 3.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, alpha, alpha);
        waitForSquads(activity, 2);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        waitForSquads(activity, 3);
    }

    @Test
    public void aTapOpensTheWatchScreenThatThePlayerSwitchChooses() throws Exception {
        MainActivity activity = filledMainActivity();
        RecyclerView list = activity.findViewById(R.id.squad_RecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.squad_list_item_TextView).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the second
        // click sees only that click's intent.
        assertEquals(SquadWatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Choosing nav_ytp stores 1 under PREF_PLAYER, and the next tap, this time on the
        // thumbnail, opens the YTP watch screen.
        select(activity, R.id.nav_ytp);
        assertEquals(1, activity.getSharedPreferences("usersettings", Context.MODE_PRIVATE).getInt("PREF_PLAYER", 0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.squad_list_item_thumbnail_ImageView).performClick();
        assertEquals(SquadWatchYTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authorsScreenListsAuthorsAndASubscriptionSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.runStartedServices();
        waitForSquads(controller.get(), 3);
        select(controller.get(), R.id.nav_authors);
        assertEquals(controller.get().getString(R.string.authors), controller.get().getTitle().toString());
        // The authors screen replaces the fragment, so its list is found inside fragment_container
        // rather than by the squad list's id.
        RecyclerView authors = waitForRows(controller.get(), 3);
        SwitchCompat subscribe = authors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.author_subscribed_Switch);
        subscribe.performClick();
        // Polls, at most 100 times, until the switch's write shows up as a subscribed author; the
        // query runs through TestUtil.onWorker rather than on the test's thread.
        for (int i = 0; i < 100 && TestUtil.onWorker(() -> SquadTubeDatabase.getInstance(controller.get())
                .authorEntityDao().getSubscribedAuthorEntitiesNow()).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }

        // recreate destroys and rebuilds the activity and its views, so a checked switch
        // afterwards can only come from stored data.
        controller.recreate();
        idle();
        authors = waitForRows(controller.get(), 3);
        assertTrue(((SwitchCompat) authors.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.author_subscribed_Switch)).isChecked());
        assertFalse(((SwitchCompat) authors.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.author_subscribed_Switch)).isChecked());
    }

    /**
     * The list is looked up again on each pass as the first child of fragment_container, since the
     * fragment's view may not exist yet when polling starts; null keeps the loop going.
     */
    private static RecyclerView waitForRows(MainActivity activity, int count) throws Exception {
        RecyclerView list = null;
        for (int i = 0; i < 200 && (list == null || list.getAdapter().getItemCount() != count); i++) {
            View container = activity.findViewById(R.id.fragment_container);
            list = container instanceof android.view.ViewGroup && ((android.view.ViewGroup) container).getChildCount() > 0
                    && ((android.view.ViewGroup) container).getChildAt(0) instanceof RecyclerView
                    ? (RecyclerView) ((android.view.ViewGroup) container).getChildAt(0) : null;
            Thread.sleep(20);
            idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void drawerShowsAboutSharesAndKeepsTheSwitches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(activity, R.id.nav_about);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about_dialog") instanceof AboutDialogFragment);

        select(activity, R.id.nav_share);
        // Sharing goes through a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SquadTube - " + activity.getString(R.string.play_app_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // the switch's listener runs at once; AppCompat then recreates the activity in the new mode
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Selecting nav_theme flips the dark-theme switch, which stores UI_MODE_NIGHT_YES in
        // usersettings and sets the default night mode.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_theme));
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getSharedPreferences("usersettings", Context.MODE_PRIVATE).getInt("PREF_USE_DARK_THEME", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static, process-wide state, so it goes back to follow-system
        // here or later tests would start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void ratePromptComesAfterTenLaunchesAndThreeDaysAndNoStopsIt() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Ten launches but a first launch just now: the count is met, the three days are not, so
        // no prompt.
        prefs.edit().putLong("launch_count", 10).putLong("date_first_launch", System.currentTimeMillis()).commit();
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(early.getSupportFragmentManager().findFragmentByTag(early.getString(R.string.rate_it_header)));
        // Nine launches with a first launch four days ago: the days are met, the count is not.
        prefs.edit().putLong("launch_count", 9).putLong("date_first_launch", System.currentTimeMillis() - Duration.ofDays(4).toMillis()).commit();
        MainActivity fewLaunches = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(fewLaunches.getSupportFragmentManager().findFragmentByTag(fewLaunches.getString(R.string.rate_it_header)));

        // Only launch_count changes; the four-day-old first-launch date stays, so both conditions
        // now hold and the prompt shows.
        prefs.edit().putLong("launch_count", 10).commit();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RateItFragment prompt = (RateItFragment) later.getSupportFragmentManager().findFragmentByTag(later.getString(R.string.rate_it_header));
        assertNotNull(prompt);
        ((android.app.AlertDialog) prompt.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button saves rate_dontshowagain, and isRateAllowed then reports false.
        assertTrue(prefs.getBoolean("rate_dontshowagain", false));
        assertFalse(prompt.isRateAllowed());

        // made again by the fragment manager after a rotation, the prompt still records the answer
        prefs.edit().remove("rate_dontshowagain").commit();
        RateItFragment recreated = new RateItFragment();
        recreated.show(later.getSupportFragmentManager(), "recreated");
        idle();
        ((android.app.AlertDialog) recreated.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // This can only pass if the new instance wrote the key itself, since it was removed before
        // the instance was shown.
        assertTrue(prefs.getBoolean("rate_dontshowagain", false));
    }

    @Test
    public void watchSquadActionOpensTheNamedSquadOnceListed() throws Exception {
        // The link names two videos, id0 and id1, and a time t1; the watch screen that starts must
        // get id0 in its query bundle.
        String link = "http://watch.example/watch?id0=bravoVid003&id1=charlieV002&t1=-120";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("WATCH_SQUAD_ACTION").putExtra("WATCH_SQUAD_EXTRA", link);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestUtil.runStartedServices();
        // The watch screen opens only once the squads are listed, so the sync has to run before
        // the started intent is read.
        waitForSquads(activity, 3);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SquadWatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("bravoVid003", watch.getBundleExtra("EXTRA_QUERY_STRING_BUNDLE").getString("id0"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScheduledJobRunsASync() throws Exception {
        // Setting up the activity is what schedules the periodic job read below.
        Robolectric.buildActivity(MainActivity.class).setup();
        android.app.job.JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        assertEquals(SquadTubeFirebaseJobService.class.getName(), job.getService().getClassName());
        SquadTubeFirebaseJobService service = Robolectric.buildService(SquadTubeFirebaseJobService.class).create().get();
        // The job is started by hand with null parameters; true means its work goes on after the
        // call returns, and the loop then waits for the three squads it stores.
        assertTrue(service.onStartJob((android.app.job.JobParameters) null));
        for (int i = 0; i < 200 && TestUtil.onWorker(() -> SquadTubeDatabase.getInstance(service)
                .squadEntryDao().getAllSquadEntriesNow()).size() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(3, TestUtil.onWorker(() -> SquadTubeDatabase.getInstance(service).squadEntryDao().getAllSquadEntriesNow()).size());
    }
}
