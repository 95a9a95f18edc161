/*
 * Stand-in for Google Play services' Status: the outcome of a Play services call, a status code (0 or less is
 * success), a message, and, for a failure the user can fix, the PendingIntent that starts the fix.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent resolution;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + ", resolution=" + resolution + "}";
    }
}
