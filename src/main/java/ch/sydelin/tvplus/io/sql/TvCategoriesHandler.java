/*
 * Converts protobuf categories into CategoryInt rows and stores, lists or clears them through one
 * shared instance.
 */
package ch.sydelin.tvplus.io.sql;

import WPB.WDataEntities;

import com.cylatra.model.dao.CategoryInt;
import com.cylatra.model.dao.CategoryIntDao;
import com.cylatra.model.dao.DaoSession;

import java.io.IOException;
import java.util.List;

class TvCategoriesHandler extends BaseDbHandler{
	
	private static TvCategoriesHandler instance = null;
	
	private DaoSession daoSession = getSession();
	
	private CategoryIntDao categoryIntDao = daoSession.getCategoryIntDao();
	
	
	private TvCategoriesHandler() {
	}
	
	public static final synchronized TvCategoriesHandler getInstance() {
		if (instance == null) {
			instance = new TvCategoriesHandler();
		}
		return instance;
	}
	
	public CategoryInt categoryFromBytes(byte[] value) throws IOException {
		WDataEntities.TVCategory cat = WDataEntities.TVCategory.parseFrom(value);
		// The id is widened to long, and the parent id is passed on as parsed, with no check that
		// the parent exists.
		return new CategoryInt(((long) cat.getId()), cat.getParentId());	
	}

	public void addCategories(Iterable<CategoryInt> cats) {
		// Rows that share a key with an incoming category are replaced rather than duplicated.
		categoryIntDao.insertOrReplaceInTx(cats);
	}
	
	public List<CategoryInt> getAll() {
		return categoryIntDao.loadAll();
	}

	public void deleteAll() {
		categoryIntDao.deleteAll();
	}
	
}
