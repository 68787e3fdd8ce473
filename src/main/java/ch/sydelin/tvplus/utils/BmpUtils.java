/*
 * Keeps an on-disk image cache in two folders, one for images saved with fullsize false and one
 * for fullsize true, under the app data folder or, if that cannot be read and written, the
 * external storage root. The static initializer resolves both folders, starts a background
 * deletion of old folders on external storage, and creates both folders with a .nomedia marker.
 * Images are stored under their numeric id and later pruned against the ids still in use. Thumbs
 * live in a separate subfolder and carry a caller-chosen modification time that later staleness
 * checks compare against. Missing thumbs fall back to bundled logo assets.
 */
package ch.sydelin.tvplus.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;

import io.vov.vitamio.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BmpUtils {
	private static final Logger logger = LoggerFactory.getLogger(BmpUtils.class);
	
	/**
	 * Both folders are set once by the static initializer, so every method here depends on the
	 * class having loaded with the application context available.
	 */
	private static File dataDir;
	private static File dataDetailsDir;
	
	static {
		// getDiscPath already ends with a separator, so the folder name from the string resource
		// is appended directly.
		dataDir = new File(BmpUtils.getDiscPath() + CylatraApp.getCtx().getString(R.string.PREFS_EXTERNAL_DATA_FOLDER));
		dataDetailsDir = new File(BmpUtils.getDiscPath() + CylatraApp.getCtx().getString(R.string.PREFS_EXTERNAL_DATA_DETAILS_FOLDER));
		// Runs on its own thread, so class loading does not wait for the old folders to be
		// deleted.
		tidyUpOldCacheFolder();
		
		createDirectory(dataDir);
		createDirectory(dataDetailsDir);
	}
	
	/**
	 * Prefers the app's private data folder and falls back to external storage when that folder is
	 * missing, unreadable or unwritable; either result ends with a separator.
	 */
	private static final String getDiscPath() {
		Context ctx = CylatraApp.getCtx();
		String path = ctx.getApplicationInfo().dataDir + File.separator;
		
    	File f = new File(path);
    	if (!f.exists() || !f.canRead() || !f.canWrite()) {
    		path = Environment.getExternalStorageDirectory().toString() + File.separator;
    	}
    	
    	return path;
	}
	
	private static void tidyUpOldCacheFolder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				removeOldCacheCat("cylatra");
				removeOldCacheCat("sydelin");
			}
			
			// Deletes the named folder at the external storage root only when it exists.
			private void removeOldCacheCat(String branding) {
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + branding);
				if (f.exists()) {
					FileUtils.deleteDir(f);
				}
			}
		}).start();
	}
	
	/** Decode a bitmap from a byte array, downsampled by a power of two as long as it stays at least the required size
	 * 
	 * @param bytes
	 * @param reqWidth
	 * @param reqHeight
	 * @return the decoded bitmap, or null on error
	 */
	public static Bitmap decodeBitmap(byte[] bytes, int reqWidth, int reqHeight) {
		Bitmap bmp = null;
		
		try {
			// The first pass only fills outWidth and outHeight without allocating pixels, so the
			// sample size can be chosen before the real decode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		    
		    // Calculate inSampleSize
		    int inSampleSize = 1;
		
		    // Doubles the sample size while halving again still meets both minimums. For a
		    // 1000x800 image and 200x200: size 1 gives 500 and 400, so it becomes 2; size 2 gives
		    // 250 and 200, so it becomes 4; size 4 gives 125, below 200, so it stops and the image
		    // decodes at 250x200.
		    while ((options.outWidth / inSampleSize)/2 >= reqWidth &&
		            (options.outHeight / inSampleSize)/2 >= reqHeight) {
		        inSampleSize *= 2;
		    }
		
		    // Decode bitmap with inSampleSize set
		    options.inSampleSize = inSampleSize;
		    options.inJustDecodeBounds = false;
		    
		    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		catch (Exception e) {
			logger.info("Error decoding bitmap", e);
		}
		
		return bmp;
	}
	
	/**
	 * Reads the cached file for this id from the folder chosen by fullsize. It returns null when
	 * the file is missing or decoding throws, and it does not check how old the file is.
	 */
	public static Bitmap loadImage(Long id, boolean fullsize) {
		Bitmap bmp = null;
		String filename = getImageFilename(id, fullsize);
		try {
			File f = new File(filename);
			if (f.exists()) { 
				bmp = BitmapFactory.decodeFile(filename);
			}
		}
		catch (Exception e) {
			// ignore
		}
		
		return bmp;
	}
	
	private static String getImageFilename(Long id, boolean fullsize) {
		return (fullsize) ? (dataDetailsDir + File.separator + id)
					      : (dataDir + File.separator + id);			
	}
	
	/**
	 * Re-encodes the bitmap as JPEG at quality 100 under the bare id. Errors, including a null
	 * bitmap, are only logged, so the caller cannot tell whether the file was written.
	 */
	public static void saveImage(Bitmap bmp, Long id, boolean fullsize) {
		String filename = (fullsize) ? (dataDetailsDir + File.separator + id) 
						  : (dataDir + File.separator + id);
		
		if (filename.endsWith(".bmp")) {
			filename = filename.substring(0, filename.lastIndexOf(".bmp"));
		}
		if (filename.endsWith(".jpg")) {
			filename = filename.substring(0, filename.lastIndexOf(".jpg"));
		}
		
		try 
		{
			FileOutputStream out = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		}
		catch (Exception ex) {
			logger.info("Error saving image", ex);
		}
	}
	
	/**
	 * Creates the thumb folder and its .nomedia marker on every call. getThumbPath, saveThumb,
	 * isThumbOlderThan and readThumb all go through here.
	 */
	public static File getThumbDir() {
		String thumbPath = dataDir + File.separator + "thumbs";
		File f = new File(thumbPath + CylatraApp.getCtx().getString(R.string.PREFS_EXTERNAL_DATA_FOLDER));
		
		createDirectory(f);
		return f;
	}
	
	/**
	 * Create a directory with a .nomedia file in to avoid that apps like Gallery look into this directory
	 * @param directory
	 */
	private static void createDirectory(File directory) {
		// An existing .nomedia file is left untouched. An IOException, which includes the marker
		// write failing when mkdirs did not create the folder, is swallowed, so callers get no
		// signal.
		File nomediaFile = new File(directory, ".nomedia");
		try
		{
			//check if the cache directory has already been created
			if (!directory.exists())
			{
				//create the cache directory
				directory.mkdirs();
			}
			
			//check if the .nomedia file has already been created
			if (!nomediaFile.exists())
			{
				//create a new .nomedia file
				OutputStream fOut = new FileOutputStream(nomediaFile);
				
				fOut.flush();
				fOut.close();
			}
		}
		catch(IOException ex) 
		{
		}
	}
	
	public static void saveThumb(Bitmap bmp, String fName, long forcedLastModified) {
		String filename = getThumbPath(fName);
		
		try 
		{
			FileOutputStream out = new FileOutputStream(filename);
			// PNG keeps thumbs lossless, unlike the JPEG used for cached images.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			
			// The caller's timestamp replaces the write time, so isThumbOlderThan measures
			// staleness against that value. The boolean result of setLastModified is not checked.
			new File(filename).setLastModified(forcedLastModified);
		}
		catch (Exception ex) {
			logger.info("Error saving thumb", ex);
		}
	}
	
	public static String getThumbPath(String fName) {
		return getThumbDir() + File.separator + fName;
	}
	
	/**
	 * A missing thumb also counts as old. Example: saved with forcedLastModified 1000, a check
	 * with time 2000 returns true and a check with 500 returns false.
	 */
	public static boolean isThumbOlderThan(String fName, long time) {
		String filename = getThumbPath(fName);
		
		File f = new File(filename);
		return !f.exists() || f.lastModified() < time;
	}
	
	public static Bitmap readThumb(String fName) {
		Bitmap bmp = null;
		String filename = getThumbPath(fName);
		
		try {
			File f = new File(filename);
			// With no cached thumb, the bundled asset logos/<fName>.png is tried instead. If a
			// cached file exists but cannot be decoded, decodeFile yields null.
			if (!f.exists()) {
				bmp = getBitmapFromAsset(fName);
				if (bmp == null) {
					return null;
				}
			}
			else {
				bmp = BitmapFactory.decodeFile(filename);
			}
		}
		catch (Exception e) {
			// ignore
			return null;
		}
		
		return bmp;
	}
	
	public static Bitmap getBitmapFromAsset(String fName) {
		AssetManager assetManager = CylatraApp.getAssetManager();
		 
		Bitmap bmp = null;
		InputStream istr = null;
	    // A missing asset throws IOException and yields null. The finally block still closes the
	    // stream when one was opened.
	    try 
	    {
	        istr = assetManager.open("logos/" + fName + ".png");
	        bmp = BitmapFactory.decodeStream(istr);
	    } 
	    catch (IOException e) 
	    {
	        return null;
	    }
	    finally 
	    {
	    	if (istr != null) {
    			try {
					istr.close();
				} 
	    		catch (IOException e) 
				{}
	    	}
	    }
	
	    return bmp;
	}
	
	public static Bitmap resize(Bitmap source, int desiredWidth, int desiredHeight, float dDelta) {
		Bitmap resized = source;
		
		int srcW = source.getWidth();
		// Only a width mismatch triggers scaling, and then the source is returned unchanged
		// otherwise. The height follows the same ratio to keep the aspect: 200x100 with desired
		// width 100 gives ratio 0.5 and height 50, and both values then pass through Util.getDP
		// with dDelta.
		if (srcW != desiredWidth) {
			float scaleRatio = (float)desiredWidth / srcW;
			int dstH = Math.round(source.getHeight() * scaleRatio);
	        
			resized = Bitmap.createScaledBitmap(
					source,
					Util.getDP(dDelta, desiredWidth),
					Util.getDP(dDelta, dstH),
					true
				);
		}
		
		return resized;
	}
	
	/**
	 * Deletes from both folders every file whose name parses as a long but is not in the set.
	 * Matching is by exact string, so a file named 007 is deleted even when 7 is in use. Names
	 * that do not parse, such as .nomedia, are kept. The count includes deletes that failed.
	 */
	public static void trimUnusedPictures(Set<String> usedImageIds) {
		int cntRedundant = 0;
		
		// listFiles returns null when the folder is missing or cannot be read, hence the null
		// checks below.
		File[] files = dataDir.listFiles();
		File[] filesDetails = dataDetailsDir.listFiles();
		
		if (files != null) {
			for (File file : files) {
				String fName = file.getName();
				
				try { Long.parseLong(fName); } catch(Exception e) { continue; } // ensure the filename is an actual number
				
				if (!usedImageIds.contains(fName)) {
					cntRedundant++;
					file.delete();
				}
			}
		}
		
		if (filesDetails != null) {
			for (File file : filesDetails) {
				String fName = file.getName();
				try { Long.parseLong(fName); } catch(Exception e) { continue; } // ensure the filename is an actual number

				
				if (!usedImageIds.contains(fName)) {
					cntRedundant++;
					file.delete();
				}
			}
		}
		
		logger.debug("removed epg pictures: " + cntRedundant);
	}
	
	public static String getImageUrl(boolean getDetailed) {
		WindowManager w = (WindowManager) CylatraApp.getCtx().getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics metrics = new android.util.DisplayMetrics();
    	w.getDefaultDisplay().getMetrics(metrics);
		// Densities above 1.5 select the HD URLs; exactly 1.5 still selects the normal ones. The
		// density is read again on every call.
		float dDelta = metrics.density; 
		
		return (dDelta > 1.5f)
				? ((getDetailed) ? PrefsHandler.getInstance().getImagesDetailsHDURL() : PrefsHandler.getInstance().getImagesHDURL())
				: ((getDetailed) ? PrefsHandler.getInstance().getImagesDetailsURL() : PrefsHandler.getInstance().getImagesURL());
	}
	
	/**
	 * Copies the stream to the cache file, then decodes from that file. The decode runs in
	 * finally, so it is attempted even when copying failed, but a failed copy deletes the partial
	 * file first, so nothing is decoded then. The caller's stream is always closed.
	 */
	public static Bitmap saveImage(InputStream inStream, Long id, boolean fullsize) {
		Bitmap bmp = null;
		
		// A null stream returns null without touching the file system.
		if (inStream != null) {
			String filename = "";
			OutputStream out = null;
			
			try 
			{
				filename = (fullsize) ? (dataDetailsDir + File.separator + id) : (dataDir + File.separator + id);
				
				if (filename.endsWith(".bmp")) {
					filename = filename.substring(0, filename.lastIndexOf(".bmp"));
				}
				if (filename.endsWith(".jpg")) {
					filename = filename.substring(0, filename.lastIndexOf(".jpg"));
				}
				
				File f = new File(filename);
				
				out = new FileOutputStream(f);
				
				// Copies in 1 KB chunks until read signals end of stream with -1.
				byte buf[] = new byte[1024];
	            int len;
	            while((len = inStream.read(buf)) != -1) {
	            	out.write(buf, 0, len);
	            }
	            out.flush();
	            out.close();
			}
			catch (Exception ex) {
				logger.info("Could not save image", ex);
				try { if (out != null) out.close(); } catch (IOException e) { }
				new File(filename).delete();
			}
			finally {
				try 
				{
					// Decodes from the written file because the copy has already consumed the
					// input stream. If the file is absent, the exception is logged and null is
					// returned.
					FileInputStream in = new FileInputStream(filename);
		            bmp = BitmapFactory.decodeStream(in);
		            in.close();
				}
				catch (Exception e) {
					logger.info("Could not load image from saved file", e);
				}
				
	            try {
					inStream.close();
				} 
	            catch (IOException e) {
	            	logger.info("Could not close stream", e);
				}
			}
		}
		
		return bmp;
	}
}
