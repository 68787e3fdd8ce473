/*
 * Background service that downloads one channel logo per request, resizes it and saves it as a
 * thumbnail when the stored copy is older than the server's Last-Modified time. requestChnlLogo
 * starts the service with a channel id; onHandleIntent runs on the IntentService worker thread,
 * launches an async task, then blocks in wait() until the task's onPostExecute calls process(),
 * which notifies. A saved logo is reported to ChnlLogosTask and MainActivity before the wait is
 * released, so one download finishes before the next intent is taken.
 */
package ch.sydelin.tvplus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.LogoStreamCallback;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BmpUtils;
import ch.sydelin.tvplus.utils.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChannelLogosService extends IntentService {

    /**
     * Pattern of the HTTP Last-Modified header; parsed with Locale.US so English day and month
     * names match.
     */
    private final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    private final PrefsHandler prefs;
    private final String url;
    /**
     * Target thumbnail size, passed to BmpUtils.resize together with the density factor dp.
     */
    private final int WIDTH = 80;
    private final int HEIGHT = 60;
    private final float dp = Util.getDensity();

    /**
     * Last-Modified time in epoch milliseconds, set by onLastModified and used for both the age
     * check and the save. It belongs to the service, not the task, so a failed parse leaves the
     * value from an earlier request, or 0 on a fresh instance.
     */
    private long timestamp;

    /**
     * The thumbnail URL template is read once here; checkOrDloadLogo replaces every %@ in it with
     * the channel id.
     */
    public ChannelLogosService() {
        super("ChannelLogosService");
        prefs = PrefsHandler.getInstance();
        url = prefs.getThumbsUrl();
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        processLogoReq(intent);
    }

    private synchronized void processLogoReq(Intent intent) {

        if (intent != null) {
            final String channelId = intent.getStringExtra(FLAG_CHANNEL_ID);
            LogosUpdater logosUpdater = new LogosUpdater() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // result is non-null only when a new thumb was decoded and saved, so listeners
                    // hear only about real updates.
                    if (result != null) {
                        ChnlLogosTask.onLogoReceived(result);
                        MainActivity.onNewLogoAction();
                    }
                    // Called on both outcomes, so the worker thread blocked in processLogoReq is
                    // released.
                    process();
                }
            };
            logosUpdater.execute(channelId);
            try {
                // Blocks the worker thread, releasing the service monitor so process() can enter,
                // until notify; this keeps the IntentService from finishing or taking the next
                // intent while the download runs. An interrupt is printed and the method returns.
                wait();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private synchronized void process() {
        notify();
    }

    // PUBLIC CALL
    private final static String FLAG_CHANNEL_ID = "flag_channel_id";
    /**
     * Static entry point: queues a request for one channel id using the application context;
     * several calls are handled in order by the single worker.
     */
    public static synchronized void requestChnlLogo(String chnlId) {
        Context context = CylatraApp.getCtx();
        Intent intent = new Intent(context, ChannelLogosService.class);
        intent.putExtra(FLAG_CHANNEL_ID, chnlId);
        context.startService(intent);
    }

    private class LogosUpdater extends AsyncTaskEx<String, Void, String> {

        /**
         * Set to the channel id only after a successful save, and returned as the task's result.
         */
        private String result;

        @Override
        protected String doInBackground(String... channelIds) {
            checkOrDloadLogo(channelIds[0]);
            return result;
        }

        private void checkOrDloadLogo(final String channelId) {
            try {
                // Reset so that any failure path leaves null as the result.
                result = null;
                HttpHandler.httpGetLogo(url.replace("%@", channelId), new LogoStreamCallback() {
					
					@Override
					public void onStreamAvailable(InputStream is) throws IOException {
						// The check uses whatever timestamp holds when this runs, which
						// onLastModified sets.
						if (BmpUtils.isThumbOlderThan(channelId, timestamp)) {
	                        BufferedInputStream buInpStream = new BufferedInputStream(is);
	                        Bitmap thumb = BitmapFactory.decodeStream(buInpStream);
	                        // decodeStream yields null for data it cannot decode; then nothing is
	                        // saved and result stays null.
	                        if (thumb != null) {
	                            thumb = BmpUtils.resize(thumb, WIDTH, HEIGHT, dp);
	                            // The thumb is saved with timestamp, which later age checks
	                            // compare against.
	                            BmpUtils.saveThumb(thumb, channelId, timestamp);
	                            result = channelId;
	                        }
	                    }
						
					}
					
					@Override
					public void onLastModified(String lastModified) {
		            	try {
		        			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		        			Date date = sdf.parse(lastModified);
		        			// A parse failure is printed and leaves timestamp unchanged.
		        			timestamp = date.getTime();
		        		} catch (ParseException pe) { pe.printStackTrace(); }
						
					}
					
					@Override
					public void onFailed(int responseCode) {
					}
				});
            } catch (Exception e) { e.printStackTrace();}
        }
    }
}
