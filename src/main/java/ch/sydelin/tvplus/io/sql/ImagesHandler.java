/*
 * Keeps an image table that holds only ids, while the bitmaps themselves are written and read
 * through BmpUtils, keyed by the same id. Callers reach one shared instance through getInstance.
 * imageFromBytes decodes and saves a bitmap but does not insert a row; add inserts the row.
 */
package ch.sydelin.tvplus.io.sql;

import WPB.WDataEntities;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.utils.BmpUtils;

import com.cylatra.model.dao.DaoSession;
import com.cylatra.model.dao.ImageInt;
import com.cylatra.model.dao.ImageIntDao;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

class ImagesHandler extends BaseDbHandler {

	private static ImagesHandler instance = null;

	private DaoSession daoSession = getSession();

	private ImageIntDao imageIntDao = daoSession.getImageIntDao();

	private ImagesHandler() {
	}

	/**
	 * The instance is created on first use; because the method is synchronized, concurrent first
	 * calls still end up with a single instance.
	 */
	public static final synchronized ImagesHandler getInstance() {
		if (instance == null) {
			instance = new ImagesHandler();
		}
		return instance;
	}

	public boolean hasImgs() {
		return imageIntDao.count() > 0L;
	}

	public ImageInt imageFromBytes(byte[] value) throws IOException {
		WDataEntities.Image img = WDataEntities.Image.parseFrom(value);
		ImageInt image = new ImageInt(Long.valueOf(img.getId()));
		Bitmap btm = BmpUtils.decodeBitmap(img.getPngData().toByteArray(),
				img.getWidth(), img.getHeight());
		BmpUtils.saveImage(btm, image.getId(), false);
		return image;
	}

	public Hashtable<String, Bitmap> getAll(TVItemListener listener, boolean fullsize) throws IOException {
		Hashtable<String,Bitmap> result = new Hashtable<String, Bitmap>();
		List<ImageInt> images = imageIntDao.loadAll();
		for (ImageInt image : images) {
			Bitmap btm = BmpUtils.loadImage(image.getId(), fullsize);
			if (btm != null) {
				listener.onBitmap(btm, image.getId());
				// Keys are the id in decimal, so id 42 becomes "42"; ids whose bitmap fails to
				// load are left out and are not reported to the listener.
				result.put("" + image.getId(), btm);
			}
		}
		return result;
	}
	
	public Bitmap getImageById(Long picId, boolean fullsize) {
		Bitmap bitmap = null;
		ImageInt image = null;
		// Any exception from the lookup makes the method return null instead of propagating.
		try {
			image = imageIntDao.load(picId);
		} catch (Exception e) {
			return bitmap;
		}
		bitmap = image == null ? null : BmpUtils.loadImage(image.getId(), fullsize);
		return bitmap;
	}
	
	public void deleteAll() {
		imageIntDao.deleteAll();
	}

	public void add(Long picId) {
		ImageInt image = imageIntDao.load(picId);
		// A row is inserted only when none exists yet, so an existing row for that id is left
		// untouched.
		if (image == null) {
			imageIntDao.insertOrReplaceInTx(new ImageInt(picId));
		}
		
	}
}
