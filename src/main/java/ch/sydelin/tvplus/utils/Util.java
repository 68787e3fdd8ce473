/*
 * Static helpers for screen density conversion, network type detection, theme resources and a
 * shared cast manager, reading resources and system services through the application context from
 * CylatraApp. getConnectionSpeed classifies the connected network, and isWlan and isConnUnknown
 * just compare its result. getCastManager lazily creates one VideoCastManager kept in a static
 * field, and on every call updates its context and its stop-on-disconnect setting from a stored
 * preference.
 */
package ch.sydelin.tvplus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;

import com.cylatra.tv.cast.VideoCastManager;
import com.cylatra.tv.utils.Utils;

public class Util {

    private static final String TERMINATION_POLICY_KEY = "termination_policy";
    private static final String STOP_ON_DISCONNECT = "1";

    /**
     * Converts the given pixels to depended pixels (for each screen)
     */
    public static int getDP(float density, int pixel) {
        // Multiplies by density and truncates toward zero, so 3 pixels at density 1.33 gives 3.99
        // and returns 3.
        return (int) (pixel * density);
    }

    /**
     * Converts the given pixels to depended pixels (for each screen)
     */
    public static float getDP(float density, float pixel) {
        // Keeps the fraction, unlike the int overloads.
        return pixel * density;
    }

    /**
     * Converts the given pixels to depended pixels (for each screen)
     *
     * @param c
     *            the context used to read the screen density
     * @param pixel
     *            the pixels to convert
     */
    public static int getDP(Context c, int pixel) {
        // Uses the given context's display metrics instead of the application context.
        float density = c.getResources().getDisplayMetrics().density;
        return (int) (pixel * density);
    }

    /**
     * @return the density of the current screen
     */
    public static float getDensity() {
        // Reads the density through the application context from CylatraApp, not through a caller's
        // context.
        return getCtx().getResources().getDisplayMetrics().density;
    }

    public static boolean isConnUnknown() {
        return getConnectionSpeed() == ConnectionSpeed.UNKNOWN;
    }

    public static boolean isWlan() {
        return getConnectionSpeed() == ConnectionSpeed.WIFI;
    }

    public static ConnectionSpeed getConnectionSpeed() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo nim = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager manager = (TelephonyManager) getCtx().getSystemService(Context.TELEPHONY_SERVICE);

        // Read on every call, though only the mobile branch uses it.
        int networkType = manager.getNetworkType();

        ConnectionSpeed result;

        // Wi-Fi wins when both are connected; a network counts only if it is available and in the
        // CONNECTED detailed state.
        if (ni != null && ni.isAvailable() && ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            result = ConnectionSpeed.WIFI;
        } else if (nim != null && nim.isAvailable() && nim.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    result = ConnectionSpeed.EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = ConnectionSpeed.UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    result = ConnectionSpeed.HSDPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    result = ConnectionSpeed.HSPAP;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = ConnectionSpeed.LTE;
                    break;
                // Any other connected mobile type, for example GPRS, yields UNKNOWN, which is what
                // isConnUnknown reports.
                default:
                    result = ConnectionSpeed.UNKNOWN;
            }
        } else {
            // Neither Wi-Fi nor mobile is connected.
            result = ConnectionSpeed.NONE;
        }

        return result;
    }

    /**
     * @return true if the current device is a tablet
     */
    public static boolean isTabletDevice() {
        return getCtx().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isSydelinTheme() {
        // Case-insensitive, so a theme string of "Sydelin" or "SYDELIN" also matches.
        return getThemeName().equalsIgnoreCase("sydelin");
    }

    public static String getThemeName() {
        return getCtx().getResources().getString(R.string.theme);
    }

    private static Context getCtx() {
        return CylatraApp.getCtx();
    }

    private static VideoCastManager mCastMgr = null;

    public static VideoCastManager getCastManager(Context context) {
        // Only the first call initializes the manager, with the context and key available then;
        // later calls reuse it.
        if (mCastMgr == null) {
            // Initialize Cast
            PrefsHandler prefsHandler = PrefsHandler.getInstance();
            String APPLICATION_ID = prefsHandler.getChromeCastKey();

            mCastMgr = VideoCastManager.initialize(context,
                    APPLICATION_ID, null, null);
            // bit mask of the cast features to enable
            mCastMgr.enableFeatures(7);
        }

        // Runs on every call, so the manager holds the most recent caller's context.
        mCastMgr.setContext(context);
        // Check termination behavior
        String value = Utils.getStringFromPreference(context,
                TERMINATION_POLICY_KEY);
        boolean destroyOnExit = false;
        // Only the stored value "1" enables stopping on disconnect; a missing or any other value
        // turns it off.
        if (null != value && STOP_ON_DISCONNECT.equals(value)) {
            destroyOnExit = true;
        }
        mCastMgr.setStopOnDisconnect(destroyOnExit);
        return mCastMgr;
    }
}
