/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {
    final android.app.job.JobParameters platformParameters;

    JobParameters(android.app.job.JobParameters platformParameters) {
        this.platformParameters = platformParameters;
    }

    public String getTag() {
        return String.valueOf(platformParameters.getJobId());
    }
}
