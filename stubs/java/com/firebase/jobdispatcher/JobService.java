/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

/** A JobScheduler service that hands each run to the dispatcher's callbacks. */
public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.platformParameters, needsReschedule);
    }
}
