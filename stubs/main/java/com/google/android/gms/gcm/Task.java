// Stand-in for Google Play services GCM network manager: a scheduled task for a GcmTaskService.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    private final Class<? extends GcmTaskService> service;
    private final String tag;
    private final Bundle extras;
    private final int requiredNetwork;
    private final boolean persisted;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras, int requiredNetwork, boolean persisted) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
        this.requiredNetwork = requiredNetwork;
        this.persisted = persisted;
    }

    /**
     * The real Task has no such method: it gives the service's class name as a String, through
     * getServiceName.
     */
    public Class<? extends GcmTaskService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean isPersisted() {
        return persisted;
    }
}
