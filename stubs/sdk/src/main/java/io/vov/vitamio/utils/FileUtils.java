// Stand-in for the Vitamio SDK (io.vov.vitamio.utils): recursive directory removal.
package io.vov.vitamio.utils;

import java.io.File;

public class FileUtils {

	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}
}
