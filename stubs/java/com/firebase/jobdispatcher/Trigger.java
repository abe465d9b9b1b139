/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {}

    /** Runs the job between windowStart and windowEnd seconds from now (for a recurring job: from its last run). */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }

    public static class JobTrigger {
        final int windowStart;
        final int windowEnd;

        JobTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }
    }
}
