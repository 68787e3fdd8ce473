/*
 * Reports cast failures: handleException logs the exception with its stack trace, then shows the
 * generic error string as a long toast through showToast, which can also show any other string
 * resource.
 */
package com.cylatra.tv.utils;

import android.content.Context;
import android.widget.Toast;

import ch.sydelin.tvplus.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CastUtils {

    private static final Logger logger = LoggerFactory.getLogger(CastUtils.class);

    private CastUtils() {
    }

    /** Logs a failed cast operation and tells the user. */
    public static void handleException(Context context, Exception e) {
        logger.error("Cast operation failed", e);
        showToast(context, R.string.error);
    }

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
    }
}
