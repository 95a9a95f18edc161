/*
 * Stand-in for Google Play services' GoogleApiAvailability: whether Play services can serve this app. Here the
 * stand-ins of this folder are the Play services, in the app's own process, at the version below; a caller that
 * needs a newer version is told an update is required.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** The Play services version the stand-ins provide (and the app is built against). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final int SUCCESS = 0;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return minApkVersion <= GOOGLE_PLAY_SERVICES_VERSION_CODE ? SUCCESS : SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
