package ch.sydelin.tvplus.gfx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import ch.sydelin.tvplus.CylatraApp;

/**
 * Class that holds multiple BitmapDownloaderTask references.
 * 
 * 
 */
public class ImageDownloader {

	/**
	 * The context is taken from the application when this object is built.
	 */
	protected final Context ctx = CylatraApp.getCtx();
	protected Bitmap defaultImage;
	protected boolean useFullsize;

	/**
	 * The default callback shows the bitmap only if the view still holds this task's placeholder.
	 * This stops a late result from overwriting a view that has since asked for another image.
	 */
	public synchronized void download(final Long imageIds[],
			final ImageView imageView, final Bitmap defaultImage,
			final Activity act, boolean _useFullsize) {
		download(imageIds, imageView, defaultImage, act, _useFullsize,
				new BitmapDownloaderTask.Callback() {
					@Override
					public void onResult(final Bitmap res,
							BitmapDownloaderTask task, final Long picId) {
						if (imageView != null) {
							BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
							if (task == bitmapDownloaderTask) {
								// The view is touched only on the UI thread. Without an activity
								// the result is dropped.
								if(act!=null) act.runOnUiThread(new Runnable() {
									public void run() {
										imageView.setImageBitmap(res);
										// The tag records the shown id, so a later request for
										// that id returns early.
										imageView.setTag(picId);
									}
								});
							}
						}
					}
				});
	}

	public interface Callback {
		boolean isRequired(ImageView imageView, Long imageId);
	}

	public synchronized void download(final Long imageIds[],
			final ImageView imageView, final Bitmap defaultImage,
			final Activity act, boolean _useFullSize,
			BitmapDownloaderTask.Callback callback) {
		// Shared field, overwritten by every call.
		this.defaultImage = defaultImage;

		// If the view already shows any of the requested ids, no task starts.
		for (Long imageId : imageIds) {
			if (imageView.getTag() != null
					&& imageView.getTag().equals(imageId)) {
				return;
			}

		}
		// The placeholder links the view to the new task, and the result callback checks for that
		// link.
		if (cancelPotentialDownload(imageIds, imageView)) {
			final BitmapDownloaderTask task = new BitmapDownloaderTask(
					_useFullSize, callback);
			final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
					task, defaultImage);
			if (act != null) act.runOnUiThread(new Runnable() {
				public void run() {
					imageView.setImageDrawable(downloadedDrawable);
				}
			});
			// All ids are passed, but the task loads only the first.
			task.execute(imageIds);
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the download in
	 * progress deals with the same image id. The download is not stopped in that
	 * case.
	 */
	private static boolean cancelPotentialDownload(Long imageIds[],
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			Long bitmapId = bitmapDownloaderTask.picId;
			for (Long imageId : imageIds) {
				if ((bitmapId != null) && (bitmapId.equals(imageId))) {
					// The same image is already being downloaded.
					return false;
				}
			}
			bitmapDownloaderTask.cancel(true);
		}
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		// Returns null for a null view or for one whose drawable is not a DownloadedDrawable.
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
}
