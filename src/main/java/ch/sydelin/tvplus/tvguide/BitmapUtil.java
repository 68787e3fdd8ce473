/*
 * Loads bitmaps through one shared instance that holds a BitmapCache keyed by URL, asset name or
 * file path. Each loader checks the cache first. On a miss it opens a stream (HTTP, local file or
 * app asset), decodes it with BitmapFactory, stores the result under the same key and closes the
 * stream. An OutOfMemoryError while decoding empties the whole cache, and the caller gets null.
 */
package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.sydelin.tvplus.CylatraApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapUtil {


    private static BitmapUtil instance = null;


    private BitmapCache cache;


    /**
     * Synchronized so that concurrent first calls create only one instance; it is built from the
     * context returned by CylatraApp.getCtx().
     */
    public synchronized static final BitmapUtil getInstance() {
        if (instance == null) {
            instance = new BitmapUtil(CylatraApp.getCtx());
        }
        return instance;
    }


    private BitmapUtil(final Context context) {
        cache = new BitmapCache(context);
    }


    /**
     * Returns null when nothing is cached under the key; it never loads anything itself.
     */
    public Bitmap getImageFromCache(final String key) {
        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = cache.getBitmapFromCache(key);
        }
        return bitmap;
    }


    /**
     * A null url yields null without touching the network; connection and read failures propagate
     * as IOException after the stream has been closed.
     */
    public Bitmap getImageFromURL(final String url) throws MalformedURLException, IOException {
        Bitmap bitmap = null;
        if (url == null) {
            return bitmap;
        }
        if (cache != null) {
            bitmap = cache.getBitmapFromCache(url);
        }
        if (bitmap == null) {
            InputStream is = null;
            try {
                final URL bitmapUrl = new URL(url);
                final HttpURLConnection connection = (HttpURLConnection)bitmapUrl.openConnection();
                connection.connect();
                is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                // decodeStream returns null for data it cannot decode, and such results are not
                // cached, so a later call downloads again.
                if (cache != null && bitmap != null) {
                    cache.addBitmapToCache(url, bitmap);
                }
            }
            catch (final OutOfMemoryError e) {
                clearCache();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        return bitmap;
    }


    public Bitmap getBitmapFromAsset(final String name, final Context context) {
        Bitmap bitmap = null;
        if (name == null) {
            return bitmap;
        }
        bitmap = cache.getBitmapFromCache(name);
        if (bitmap == null) {
            InputStream is = null;
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Requests full 32-bit colour with alpha for the decoded bitmap.
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                if (name.startsWith("/")) {
                    is = new FileInputStream(name);
                }
                else {
                    // load high res bitmap on demand, e.g. "abc.png" --> "abc@2x.png"
                    final int dot = name.lastIndexOf(".");
                    final String extension = name.substring(dot + 1);
                    final String rawFile = name.substring(0, dot);

                    final String hdFilePath = rawFile + "@2x." + extension;
                    try {
                        is = context.getAssets().open(hdFilePath);
                    }
                    catch (IOException e) {
                        // try normal quality.
                        is = context.getAssets().open(name);
                    }
                }

                try {
                    bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                    cache.addBitmapToCache(name, bitmap);
                }
                catch (final OutOfMemoryError e) {
                    clearCache();
                }
            }
            catch (final Exception e) {
                Debug.e("Failed to load bitmap " + name, e);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        return bitmap;
    }


    public void clearCache() {
        cache.clear();
    }
}
