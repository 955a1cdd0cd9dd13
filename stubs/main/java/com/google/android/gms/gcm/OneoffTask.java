// Stand-in for Google Play services GCM network manager: a task run once inside a time window.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    OneoffTask(Builder b) {
        super(b.service, b.tag, b.extras, b.requiredNetwork, b.persisted);
        windowStart = b.windowStart;
        windowEnd = b.windowEnd;
    }

    /** Seconds from scheduling. */
    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private int requiredNetwork;
        private boolean persisted;
        private long windowStart;
        private long windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        /**
         * This builder runs no checks. The real builder throws IllegalArgumentException when no
         * service or no execution window was set.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
