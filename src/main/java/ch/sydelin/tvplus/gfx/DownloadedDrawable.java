/*
 * Placeholder drawable that shows a default bitmap while holding the download task for its image
 * view, so the task can be found again from the view's drawable.
 */
package ch.sydelin.tvplus.gfx;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class DownloadedDrawable extends BitmapDrawable {
	private final BitmapDownloaderTask bitmapDownloaderTask;
	public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask, Bitmap _default) {
		super(_default);
		this.bitmapDownloaderTask = bitmapDownloaderTask;
	}

	public BitmapDownloaderTask getBitmapDownloaderTask() {
		return bitmapDownloaderTask;
	}
}
