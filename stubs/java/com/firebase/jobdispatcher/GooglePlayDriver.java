/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/** Schedules with JobScheduler: the job's id is its tag's hash. */
public final class GooglePlayDriver implements Driver {
    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = mContext.getSystemService(JobScheduler.class);
        int id = job.tag.hashCode();
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(mContext, job.service));
        long start = job.trigger.windowStart * 1000L;
        long end = job.trigger.windowEnd * 1000L;
        if (job.recurring) {
            builder.setPeriodic(end, end - start);
        } else {
            builder.setMinimumLatency(start).setOverrideDeadline(end);
        }
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setPersisted(job.lifetime == Lifetime.FOREVER);
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
    }
}
