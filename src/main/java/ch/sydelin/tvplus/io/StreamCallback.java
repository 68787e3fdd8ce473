package ch.sydelin.tvplus.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callback that will be called asynchronously when a stream from an
 * http call is available. 
 */
public interface StreamCallback {
	/**
	 * Called when the stream from an http call is available.
	 * 
	 * @param iStream the response stream
	 * @see HttpHandler
	 */
	public void onStreamAvailable(InputStream iStream) throws IOException;

	/**
	 * Called when the http call failed. HTTP status code is
	 * passed as argument.
	 * 
	 * @param httpCode the HTTP status code
	 * @see HttpHandler
	 */
	public void onFailed(int httpCode);
}
