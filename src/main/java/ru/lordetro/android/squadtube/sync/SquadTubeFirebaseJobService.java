/*
 * A JobDispatcher job that runs SquadListSyncTask.syncData on an AsyncTask background thread and
 * reports completion from onPostExecute on the main thread.
 */
package ru.lordetro.android.squadtube.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SquadTubeFirebaseJobService extends JobService {

    private AsyncTask<Void, Void, Void> mFetchDataTask;
    private static final String TAG = "vdnh.SquadTubeFirebasJS";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "onStartJob");
        mFetchDataTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SquadListSyncTask.syncData(getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // false: this run needs no retry; the next run comes from the recurring schedule.
                jobFinished(jobParameters, false);
            }
        };

        mFetchDataTask.execute();

        // true: the work goes on in a background task
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.d(TAG, "onStopJob");
        if (mFetchDataTask != null) {
            // cancel(true) interrupts the background thread and keeps onPostExecute from running.
            mFetchDataTask.cancel(true);
        }
        // true asks the dispatcher to retry the interrupted job.
        return true;
    }
}
