// Stand-in for the Vitamio SDK (io.vov.vitamio): the stand-in renderer needs no native libraries.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
