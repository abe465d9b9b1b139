/*
 * Sets up background syncing: initialize schedules a recurring JobDispatcher job that runs
 * SquadTubeFirebaseJobService and starts one immediate sync through SquadTubeSyncIntentService.
 * Later initialize calls in the same process do nothing.
 */
package ru.lordetro.android.squadtube.sync;

import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

public class SquadTubeSyncUtils {
    private static final int SYNC_INTERVAL_HOURS = 1;
    /**
     * 60*60*1.5 = 5400 s (90 minutes); the flextime is 60*60*0.75 = 2700 s (45 minutes), so each
     * run falls between 5400 and 8100 s.
     */
    private static final int SYNC_INTERVAL_SECONDS = (int)(60*60 * 1.5);
    private static final int SYNC_FLEXTIME_SECONDS = (int)(60*60 * 0.75);

    private static final String SQUAD_TUBE_SYNC_TAG = "squadtube-sync";

    /**
     * Static, so the guard lasts for the life of the process.
     */
    private static boolean sInitialized;

    /**
     * Uses the same tag on each call, so with replace-current set, rescheduling swaps out the
     * existing job rather than adding another.
     */
    static void scheduleFirebaseJobDispatcherSync(final Context context) {
        /* Create the Driver object */
        Driver driver = new GooglePlayDriver(context);

        /* Create the FirebaseJobDispatcher */
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        /* Create new sync Job */
        Job syncJob = dispatcher.newJobBuilder()
                .setService(SquadTubeFirebaseJobService.class)
                .setTag(SQUAD_TUBE_SYNC_TAG)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER) // persist between reboots
                .setRecurring(true) // re-create after successful execution
                .setTrigger(Trigger.executionWindow(
                        SYNC_INTERVAL_SECONDS, SYNC_INTERVAL_SECONDS + SYNC_FLEXTIME_SECONDS))
                .setReplaceCurrent(true) // Override old jobs
                .build();

        dispatcher.schedule(syncJob);
    }

    /**
     * synchronized together with the flag means that concurrent or repeated calls schedule and
     * start at most once.
     */
    public static synchronized void initialize(final Context context) {
        if (sInitialized) return;
        sInitialized = true;

        scheduleFirebaseJobDispatcherSync(context);
        startImmediateSync(context);
    }

    public static void startImmediateSync(final Context context) {
        Intent nowIntent = new Intent(context, SquadTubeSyncIntentService.class);
        // Starts the service on the given context; the sync then runs on that service's worker
        // thread.
        context.startService(nowIntent);
    }

}
