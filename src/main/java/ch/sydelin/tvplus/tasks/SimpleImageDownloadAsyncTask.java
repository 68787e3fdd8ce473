/*
 * Downloads one image by id and hands the resulting Bitmap to an optional listener. doInBackground
 * builds the URL from BmpUtils's template, passes the response stream to BmpUtils.saveImage, which
 * returns the bitmap, and then records the id in DataFacade. The stream is closed in finally.
 * onPostExecute delivers the returned bitmap, or null when nothing was downloaded or a step
 * failed.
 */
package ch.sydelin.tvplus.tasks;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BmpUtils;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleImageDownloadAsyncTask extends AsyncTaskEx<Void, Void, Bitmap> {

	private final Logger logger = LoggerFactory.getLogger(SimpleImageDownloadAsyncTask.class);

	private Bitmap image = null;
	private boolean useFullsize = false;
	private SimpleImageDownloadCallback listener;
	private Long imageId;

	public SimpleImageDownloadAsyncTask(Long imageId, boolean _useFullsize, SimpleImageDownloadCallback simpleImageDownloadCallback) {
		this.listener = simpleImageDownloadCallback;
		this.imageId = imageId;
		this.useFullsize = _useFullsize;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		InputStream inStream = null;
		try {
			// An id of zero or less skips the download and returns the null image. A null imageId
			// throws on unboxing, which the catch turns into a null result.
			if (imageId > 0) {
				String imgUrl = BmpUtils.getImageUrl(useFullsize);
				// The "%@" placeholder takes the decimal id, so id 42 puts "42" there.
				inStream = HttpHandler.httpGet(imgUrl.replace("%@", imageId + ""));
				// DataFacade.addImage runs only after saveImage returns without throwing.
				image = BmpUtils.saveImage(inStream, imageId, useFullsize);

				// Save that we downloaded this image once before
				DataFacade.getInstance().addImage(imageId);
			}
		} catch (Exception e) {
			logger.info("Error loading image", e);
			// On failure the listener still gets called, with null.
			return null;
		} finally {

			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
				logger.info("Error closing stream", e);
			}
		}
		return image;
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		super.onPostExecute(image);
		if (listener != null) {
			listener.onImageDownloaded(image);
		}
	}

	public interface SimpleImageDownloadCallback {
		public void onImageDownloaded(Bitmap img);
	}
}
