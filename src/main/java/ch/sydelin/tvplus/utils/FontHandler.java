/*
 * Creates each typeface from its bundled font asset the first time it is requested and caches it
 * in a static field, so later calls return the same instance. There is no locking, so concurrent
 * first calls may each create a typeface.
 */
package ch.sydelin.tvplus.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import ch.sydelin.tvplus.CylatraApp;

public abstract class FontHandler 
{
	private static Typeface tfBold = null;
	private static Typeface tfLight = null;
	private static Typeface tfRoman = null;
	
	private static AssetManager getAssets() {
		return CylatraApp.getAssetManager();
	}
	
	public static Typeface getTFBold() {
		if (tfBold == null) { tfBold = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd_Bold.ttf"); }
		return tfBold;
	}
	
	public static Typeface getTFLight() {
		if (tfLight == null) { tfLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd_Light.ttf"); }
		return tfLight;
	}
	
	public static Typeface getTFRoman() {
		if (tfRoman == null) { tfRoman = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd_Roman.ttf"); }
		return tfRoman;
	}
}
