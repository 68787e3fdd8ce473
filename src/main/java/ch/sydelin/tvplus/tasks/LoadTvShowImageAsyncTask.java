package ch.sydelin.tvplus.tasks;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BmpUtils;

/**
 * AsyncTask which loads a show image from the local cache and downloads it in
 * the background if it is not cached yet.
 * 
 */
public class LoadTvShowImageAsyncTask extends AsyncTaskEx<Void, Void, Void> {

	private Bitmap image;
	private boolean useFullsize = false;

	private Long showId;
	private Long imageId;

	private TvShowImageUpdated callback;

	public LoadTvShowImageAsyncTask(Long showId, Long imageId, boolean useFullsize, TvShowImageUpdated callback) {
		this.showId = showId;
		this.imageId = imageId;
		this.callback = callback;
		this.useFullsize = useFullsize;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// On a cache hit the image is reported at once. On a miss a download task is started and
		// this task returns without waiting, so the callback may arrive after this task has
		// finished.
		image = BmpUtils.loadImage(imageId, useFullsize);
		if (image != null) {
			// finished
			publishProgress();
		} else {
			// download image -> will call publishProgress by itself
			new SimpleImageDownloadAsyncTask(imageId, useFullsize, new SimpleImageDownloadAsyncTask.SimpleImageDownloadCallback() {
				@Override
				public void onImageDownloaded(Bitmap imageBitmap) {
					// The image is null if the download failed, and the callback still receives
					// it.
					image = imageBitmap;
					publishProgress();
				}
			}).execute();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		// notify that image has been loaded
		if (callback != null) {
			callback.onTvShowImage(showId, image);
		}
	}

	@Override
	protected void onPostExecute(Void values) {
		super.onPostExecute(values);
	}

	public interface TvShowImageUpdated {
		public void onTvShowImage(Long showId, Bitmap bmp);
	}
}
