/*
 * Stand-in for Firebase JobDispatcher (not served): the members the app calls, handing each job on to
 * Android's JobScheduler, which runs the job service.
 */
package com.firebase.jobdispatcher;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final int[] constraints;
    final int lifetime;
    final boolean recurring;
    final Trigger.JobTrigger trigger;
    final boolean replaceCurrent;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        constraints = b.constraints;
        lifetime = b.lifetime;
        recurring = b.recurring;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private int[] constraints = new int[0];
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        /**
         * A job built without setTrigger gets an execution window of 0 to 30 seconds in this stub,
         * whereas the public Job.Builder defaults to Trigger.NOW, which runs the job at once.
         */
        private Trigger.JobTrigger trigger = Trigger.executionWindow(0, 30);
        private boolean replaceCurrent;

        public Builder setService(Class<? extends JobService> service) { this.service = service; return this; }

        public Builder setTag(String tag) { this.tag = tag; return this; }

        public Builder setConstraints(int... constraints) { this.constraints = constraints; return this; }

        public Builder setLifetime(int lifetime) { this.lifetime = lifetime; return this; }

        public Builder setRecurring(boolean recurring) { this.recurring = recurring; return this; }

        public Builder setTrigger(Trigger.JobTrigger trigger) { this.trigger = trigger; return this; }

        public Builder setReplaceCurrent(boolean replaceCurrent) { this.replaceCurrent = replaceCurrent; return this; }

        public Job build() {
            if (service == null || tag == null) throw new IllegalStateException("a job needs a service and a tag");
            return new Job(this);
        }
    }
}
