/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

public interface Driver {
    /** Returns FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS when the job is scheduled. */
    int schedule(Job job);
}
