// Stand-in for Google Play services: com.google.android.gms.common.GooglePlayServicesUtil. The stand-in
// Play services are always installed and up to date.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Answers ConnectionResult.SUCCESS (0). */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
