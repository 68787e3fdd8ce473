/*
 * Reads the activity's default display size and asks the platform about the navigation bar.
 */
package ch.sydelin.tvplus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.ViewConfiguration;

public class Screen {
	public synchronized int getWidth(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public synchronized int getHeight(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}
	
	/**
	 * Looks up the platform dimen navigation_bar_height and returns its pixel size, or 0 when it
	 * is absent or the lookup throws.
	 */
	protected int getNavigationBarHeight(Context context) {
		int result = 0;
		try {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		catch (Exception e) {}
	
		return result;
	}

	/**
	 * Treats any device without a permanent menu key as having a navigation bar.
	 */
	public boolean hasNavBar(Context ctx) {
	    return !ViewConfiguration.get(ctx).hasPermanentMenuKey(); 
		
	}
}
