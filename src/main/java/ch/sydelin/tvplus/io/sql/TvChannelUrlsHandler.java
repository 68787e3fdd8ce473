/*
 * A second singleton over the same stream table used by StreamsHandler, offering single-row
 * insert, URL lookup by ChannelId, a full load and a full delete.
 */
package ch.sydelin.tvplus.io.sql;

import ch.sydelin.tvplus.model.TVItemListener;

import com.cylatra.model.dao.DaoSession;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.StreamIntDao;

import java.util.List;

class TvChannelUrlsHandler extends BaseDbHandler{

	private static TvChannelUrlsHandler instance = null;
	
	private DaoSession daoSession = getSession();
	private StreamIntDao streamIntDao = daoSession.getStreamIntDao();
	
    private TvChannelUrlsHandler() {
    }
    
    public static final synchronized TvChannelUrlsHandler getInstance() {
        if (instance == null) {
        	instance = new TvChannelUrlsHandler();
        }
        return instance;
    }
    
    /**
     * Package-private, so only code in this package can clear the stream table through this
     * handler.
     */
    void deleteAll() {
    	streamIntDao.deleteAll();
    }

	public long createRecords(StreamInt channelUrl) {
		// Returns the row id that greenDAO reports, and an existing row with the same key is
		// replaced.
		return streamIntDao.insertOrReplace(channelUrl);
	}

	public String getChannelUrlById(String channel_id) {
		// Returns null when no stream has this ChannelId; otherwise it returns the URL of the
		// first match.
		List<StreamInt> channels = streamIntDao.queryBuilder()
				.where(StreamIntDao.Properties.ChannelId.eq(channel_id))
				.limit(1).list();
		return channels.size() > 0 ? channels.get(0).getUrl() : null;
	}

	public List<StreamInt> getAllChannel(TVItemListener listener) {
		return streamIntDao.loadAll();
	}
}
