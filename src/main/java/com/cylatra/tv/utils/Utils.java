package com.cylatra.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.sydelin.tvplus.R;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class Utils {

    /** ConnectionResult.SUCCESS */
    private static final int PLAY_SERVICES_OK = 0;

    private Utils() {
    }

    public static boolean hasPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == PLAY_SERVICES_OK;
    }

    /** Tells the user when Google Play services, which casting needs, are missing. */
    public static boolean checkGooglePlayServices(Activity activity) {
        if (hasPlayServices(activity)) {
            return true;
        }
        Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
        return false;
    }

    /** The value stored under key in the default shared preferences, null if none. */
    public static String getStringFromPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
