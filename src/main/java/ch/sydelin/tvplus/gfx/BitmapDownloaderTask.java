/*
 * Background task that loads one picture by id, first from the local image store and otherwise by
 * HTTP download, which is saved and registered in the store. The background step spins until a
 * callback sets imageFound, then returns the bitmap. onPostExecute hands it to the Callback, or
 * null if the task was cancelled; a null result skips the callback.
 */
package ch.sydelin.tvplus.gfx;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BmpUtils;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDownloaderTask extends AsyncTaskEx<Long, Object, Bitmap> {
	public interface Callback {
		void onResult(Bitmap bmp, BitmapDownloaderTask task, Long picId);
	}

	/**
	 * Package-visible so ImageDownloader can compare it with the ids being requested.
	 */
	Long picId;
	private boolean imageFound = false;
	private boolean useFullsize = false;
	private Bitmap image;
	private Callback callback;

	public BitmapDownloaderTask(boolean _useFullsize, Callback callback) {
		super();
		useFullsize = _useFullsize;
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(Long... params) {
		if (params.length == 0)
			return null;
		picId = params[0];
		image = DataFacade.getInstance().getImageById(picId,
				useFullsize);

		if (image == null) {
			String requestUrl = BmpUtils.getImageUrl(useFullsize);
			// The URL template gets the picture id in place of every "%@".
			requestUrl = requestUrl.replace("%@", "" + picId);

			HttpHandler.httpGet(requestUrl, new StreamCallback() {

				@Override
				public void onStreamAvailable(InputStream inStream)
						throws IOException {
					image = BmpUtils.saveImage(inStream,
							picId, useFullsize);
					DataFacade
							.getInstance().addImage(picId);
					imageFound = true;
				}

				public void onFailed(int httpCode) {
					// Failure also sets the flag, so the wait loop ends and a null image is
					// returned.
					imageFound = true;
				}

			});
		} else {
			// Image was cached => mark as done
			imageFound = true;
		}

		//Keep waiting for the StreamCallback to kick in
		while (!imageFound) {};
		
		return image;
		
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// Check for image download cancellation during the image download
			if (isCancelled()) {
				result = null;
			}
			callback.onResult(result, this, picId);
			super.onPostExecute(result);
		}
	}

}
