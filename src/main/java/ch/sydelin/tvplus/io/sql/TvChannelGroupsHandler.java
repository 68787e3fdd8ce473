/*
 * Converts protobuf channel groups and channels into entities and stores and queries both tables
 * through one shared instance. The add and delete methods are synchronized on that instance, so
 * writes to the two tables never overlap, while the reads run unsynchronized. Channels link to
 * streams through FileUri, which equals a stream's ChannelId. The hash-table methods build lookups
 * in both directions between FileUri and id.
 */
package ch.sydelin.tvplus.io.sql;

import WPB.WDataEntities;

import com.cylatra.model.dao.ChannelGroupInt;
import com.cylatra.model.dao.ChannelGroupIntDao;
import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.ChannelIntDao;
import com.cylatra.model.dao.DaoSession;
import com.cylatra.model.dao.StreamIntDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

class TvChannelGroupsHandler extends BaseDbHandler{

	private static TvChannelGroupsHandler instance = null;
	
	private DaoSession daoSession = getSession();
	private ChannelGroupIntDao channelGroupIntDao = daoSession.getChannelGroupIntDao();
	private ChannelIntDao channelIntDao = daoSession.getChannelIntDao();
	
    private TvChannelGroupsHandler() {
    }
    
    public static final synchronized TvChannelGroupsHandler getInstance() {
        if (instance == null) {
        	instance = new TvChannelGroupsHandler();
        }
        return instance;
    }
    
    public ChannelGroupInt channelGroupFromTVchGroup(WDataEntities.TVChannelGroup tvChGroup) throws IOException {
    	return new ChannelGroupInt(((long) tvChGroup.getId()), tvChGroup.getName());
    }
    
    /**
     * All synchronized methods lock the same singleton, so a bulk insert cannot interleave with a
     * delete of either table.
     */
    public synchronized void addChannelGroups(Iterable<ChannelGroupInt> chGrs) {
    	channelGroupIntDao.insertOrReplaceInTx(chGrs);
    }
    
    public synchronized void addChannels(Iterable<ChannelInt> chnls) {
    	channelIntDao.insertOrReplaceInTx(chnls);
    }
	
	public WDataEntities.TVChannelGroup tvChannelGroupFromBytes(byte[] value) throws IOException {
		return WDataEntities.TVChannelGroup.parseFrom(value);	
	}
    
	public ChannelInt channelFromTVchannel(WDataEntities.TVChannel channel) {
		// The image id is -1 when the channel has no image ids; when it has several, only the
		// first is kept.
		Long imageId = -1L;
		if (channel.getImageIdsCount() > 0) {
			imageId = ((long)channel.getImageIdsList().get(0));
		}
		return new ChannelInt(
			((long) channel.getId()), channel.getDisplayName(), channel.getShortName(), 
			channel.getFileUri(), channel.getLanguage(), imageId);	
	}
	
	
    public synchronized void deleteAllChannelGroups(){
    	channelGroupIntDao.deleteAll();
    }    
	
	public synchronized void deleteAllChannels() {
		channelIntDao.deleteAll();
	}

	public List<ChannelGroupInt> getAll() {
		return channelGroupIntDao.loadAll();
	}

	public ChannelGroupInt getChannelGroupById(Long channel_id) {
		// This gives the same result as loading by primary key: the matching group, or null.
		List<ChannelGroupInt> channels = channelGroupIntDao.queryBuilder()
				.where(ChannelGroupIntDao.Properties.Id.eq(channel_id))
				.limit(1).list();
		return channels.size() > 0 ? channels.get(0) : null;
	}

	public ChannelInt getChannelById(Long channel_id) {
		return channelIntDao.load(channel_id);
	}
	
	public List<ChannelInt> getAllTvChannels() {
		return channelIntDao.loadAll();
	}

	public List<ChannelInt> getTvChannels() {
		QueryBuilder<ChannelInt> builder = channelIntDao.queryBuilder();
		// Keeps only channels that have at least one stream row whose ChannelId equals their
		// FileUri. The stream table name is written out literally.
		builder.where(new WhereCondition.StringCondition(ChannelIntDao.Properties.FileUri.columnName + " IN "
						+ "(SELECT " + StreamIntDao.Properties.ChannelId.columnName 
						+ " FROM " + "STREAM_INT"
						+ ")"));
		return builder.list();
	}

	public ChannelInt getTVChannelByUri(String chUri) {
		Property uri = ChannelIntDao.Properties.FileUri;
		QueryBuilder<ChannelInt> qBuilder = channelIntDao.queryBuilder().limit(1);
		qBuilder.where(uri.eq(chUri)).limit(1);
		List<ChannelInt> list = qBuilder.list();
		ChannelInt channel = null;
		if (list.size() > 0) {
			channel = list.get(0);
		}
		return channel;
	}

	public Hashtable<String, Long> getChannelsUriToId() {
		// The lazy list keeps a cursor open until close(). When two channels share a FileUri, the
		// later one overwrites the earlier. Hashtable rejects null keys and values, so a null
		// FileUri or id throws NullPointerException.
		LazyList<ChannelInt> list = channelIntDao.queryBuilder().listLazy();
		Hashtable<String, Long> table = new Hashtable<String, Long>();
		for (ChannelInt channel : list) {
			table.put(channel.getFileUri(), channel.getId());
		}
		list.close();
		return table;
	}
	
	public Hashtable<Long, String> getChannelIdToUri() {
		// This is the inverse of getChannelsUriToId, with the same rule on nulls; because ids are
		// unique keys, no entry is overwritten.
		LazyList<ChannelInt> list = channelIntDao.queryBuilder().listLazy();
		Hashtable<Long, String> table = new Hashtable<Long, String>();
		for (ChannelInt channel : list) {
			table.put(channel.getId(), channel.getFileUri());
		}
		list.close();
		return table;
	}
    
}
