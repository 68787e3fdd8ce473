/*
 * Serves lookups on the stream table and joins it to the channel and show tables with raw SQL
 * subqueries, where a stream's ChannelId matches a channel's FileUri. The first getInstance call
 * builds the instance, and its constructor starts a StreamsLoader with LOCAL input.
 * getStreamIntById picks among a channel's streams by connection speed. getStreamsByLanguage
 * combines a language filter with a text search over channel names and shows that have not yet
 * ended.
 */
package ch.sydelin.tvplus.io.sql;

import android.database.DatabaseUtils;

import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.tasks.StreamsGetTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.utils.ConnectionSpeed;
import ch.sydelin.tvplus.utils.Util;

import com.cylatra.model.dao.ChannelIntDao;
import com.cylatra.model.dao.DaoSession;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.StreamIntDao;
import com.cylatra.model.dao.TVShowIntDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class StreamsHandler extends BaseDbHandler {

	private static StreamsHandler instance = null;

	/**
	 * Field initializers run after super() and before the constructor body, so the DAOs already
	 * exist when loadStreams is called.
	 */
	private DaoSession daoSession = getSession();

	private StreamIntDao streamIntDao = daoSession.getStreamIntDao();
	private ChannelIntDao channelIntDao = daoSession.getChannelIntDao();
	private TVShowIntDao tvShowIntDao = daoSession.getTVShowIntDao();

	private StreamsHandler() {
		super();
		loadStreams();
	}

	private void loadStreams() {
		StreamsLoader loader = new StreamsLoader();
		// The onCompleted callback is empty, so nothing here reacts when loading finishes.
		loader.start(new StreamsLoader.StreamsCallback() {
			@Override
			public void onCompleted() {
			}
		}, null, TVItemListener.INPUT_TYPE.LOCAL);
	}

	public static final synchronized StreamsHandler getInstance() {
		if (instance == null) {
			instance = new StreamsHandler();
		}
		return instance;
	}

	public void addStreams(Iterable<StreamInt> streams) {
		streamIntDao.insertOrReplaceInTx(streams);
	}

	public String getStreamById(String channel_id) {
		// Returns the URL of the first stream whose ChannelId equals the argument, or null when no
		// stream matches.
		List<StreamInt> streams = streamIntDao.queryBuilder()
				.where(StreamIntDao.Properties.ChannelId.eq(channel_id))
				.limit(1).list();
		return streams.size() > 0 ? streams.get(0).getUrl()
				: null;
	}

	public void deleteAllStreams() {
		streamIntDao.deleteAll();
	}

	public StreamInt getStreamIntByFileUri(String channel_id) {
		// Runs the same query as getStreamById but returns the whole entity instead of its URL.
		List<StreamInt> streams = streamIntDao.queryBuilder()
				.where(StreamIntDao.Properties.ChannelId.eq(channel_id))
				.limit(1).list();
		return streams.size() > 0 ? streams.get(0) : null;
	}

	public List<StreamInt> getStreamsIntByIdRaw(String channel_id) {
		// The argument is a channel primary key, bound to the ? placeholder. It selects the
		// streams whose ChannelId equals that channel's FileUri, and the table name is written out
		// literally.
		QueryBuilder<StreamInt> queryBuilder = streamIntDao.queryBuilder()
				.where(new WhereCondition.StringCondition(StreamIntDao.Properties.ChannelId.columnName + " IN " 
						+ "(SELECT " + ChannelIntDao.Properties.FileUri.columnName + " FROM " + "CHANNEL_INT" 
						+ " WHERE " + ChannelIntDao.Properties.Id.columnName + "=?"
						+ ")", channel_id));
		return queryBuilder.build().list();
	}
	
	public StreamInt getStreamIntByIdRaw(String channel_id) {
		// get(0) throws IndexOutOfBoundsException when no stream matches.
		return getStreamsIntByIdRaw(channel_id).get(0);
	}

	// Prefers an HD stream on fast connections and a non-HD one otherwise,
	// falling back to the first stream.
	public StreamInt getStreamIntById(String channel_id) {
		StreamInt si = null;
		boolean isFastSpeed = false;
		ConnectionSpeed speed = Util.getConnectionSpeed();
		// Every speed except EDGE, NONE, UNKNOWN and THREEG counts as fast.
		if (speed != ConnectionSpeed.EDGE && speed != ConnectionSpeed.NONE
				&& speed != ConnectionSpeed.UNKNOWN && speed != ConnectionSpeed.THREEG) {
			isFastSpeed = true;
		}
		List<StreamInt> streams = getStreamsIntByIdRaw(channel_id);
		// Given streams [SD, HD], a fast link picks HD and a slow one picks SD; a fast link with
		// [SD, SD] falls back to the first. An empty list returns null.
		if (streams.size() > 0) {
			if (streams.size() > 1) {
				for (StreamInt stream : streams) {
					if (isFastSpeed) {
						if (stream.getIsHD()) {
							si = stream;
							break;
						}
					} else {
						if (!stream.getIsHD()) {
							si = stream;
							break;
						}						
					}
				}			
				
				if (si == null) {
					return streams.get(0);
				}
				
			} else {
				// With a single stream, it is returned whether or not it is HD.
				return streams.get(0);
			}
		}
		
		return si;
	}

	public List<StreamInt> getAllStreams(TVItemListener listener) {
		return streamIntDao.loadAll();
	}

	public Set<String> getOtherLangs() {
		Set<String> langs = new HashSet<String>();
		Set<StreamsGetTask.LANG> commons = StreamsGetTask.LANG.getCommons();
		// A lazy uncached list reads through an open cursor, which is why close() follows the
		// loop.
		LazyList<StreamInt> list = streamIntDao.queryBuilder()
				.where(StreamIntDao.Properties.Language.notIn(commons))
				.listLazyUncached();
		for (StreamInt stream : list) {
			String lang = stream.getLanguage();
			langs.add(lang);
		}
		list.close();
		return langs;
	}

	public List<StreamInt> getStreamsByLanguage(StreamsGetTask.LANG[] langs,
			String searchPhrase, Set<String> otherLangs) {
		QueryBuilder<StreamInt> qBuilder = streamIntDao.queryBuilder();
		WhereCondition whereLang = null;
		WhereCondition whereSearch = null;
		if (langs != null && langs.length > 0) {
			Property language = StreamIntDao.Properties.Language;
			Set<String> resLangs = new HashSet<String>();
			for (StreamsGetTask.LANG lang : langs) {
				// OTHER expands to the caller's otherLangs, for example the result of
				// getOtherLangs, so that set must be non-null whenever OTHER is passed. Every
				// other value adds its toString().
				if (lang == StreamsGetTask.LANG.OTHER) {
					resLangs.addAll(otherLangs);
				} else {
					resLangs.add(lang.toString());
				}
			}
			whereLang = language.in(resLangs);
		}
		if (searchPhrase != null && searchPhrase.length() > 0) {
			// sqlEscapeString wraps the phrase in quotes and doubles inner quotes, and substring
			// removes the outer pair: it's becomes 'it''s' and then it''s, which fits inside the
			// LIKE literals. Any % or _ in the phrase still acts as a wildcard.
			String s = DatabaseUtils.sqlEscapeString(searchPhrase);
			whereSearch = getSearchCond(s.substring(1,
					s.length() - 1));
		}
		// When both conditions are present, where() ANDs them; when neither is present, every
		// stream is returned.
		if (whereLang != null && whereSearch != null) {
			qBuilder.where(whereLang, whereSearch);
		} else if (whereLang != null) {
			qBuilder.where(whereLang);
		} else if (whereSearch != null) {
			qBuilder.where(whereSearch);
		}
		return qBuilder.list();
	}


	private WhereCondition getSearchCond(String phrase) {
		// A stream matches when its ChannelId is the FileUri of a channel whose DisplayName
		// contains the phrase, or whose id appears among the shows whose title, description or
		// subtitle contains it and that have not ended.
		String streamIntChannelId = StreamIntDao.Properties.ChannelId.columnName;
		String channelIntFileUri = ChannelIntDao.Properties.FileUri.columnName;
		String channelIntId = ChannelIntDao.Properties.Id.columnName;
		String channelIntChannelName = ChannelIntDao.Properties.DisplayName.columnName;

		String showIntChannelId = TVShowIntDao.Properties.ChannelId.columnName;
		String showIntTitle = TVShowIntDao.Properties.Title.columnName;
		String showIntDesc = TVShowIntDao.Properties.Description.columnName;
		String showIntSubtitle = TVShowIntDao.Properties.SubTitle.columnName;
		String showIntEndUtc = TVShowIntDao.Properties.End_utc.columnName;
		
		String channelIntTbl = channelIntDao.getTablename();
		String showIntTbl = tvShowIntDao.getTablename();
		
		// This is the current Unix time in seconds, compared directly with End_utc.
		Long NOW = System.currentTimeMillis() / 1000;
		
		// Because of ORDER BY End_utc LIMIT 0,2, only the two matching shows that end soonest
		// supply channel ids, so the show search adds at most two channels.
		String sql = streamIntChannelId
				+ " IN "
				+ "(SELECT "
				+ channelIntFileUri
				+ " FROM "
				+ channelIntTbl
				+ " WHERE "
				+ channelIntId
				+ " IN (SELECT "
				+ showIntChannelId
				+ " FROM "
				+ showIntTbl
				+ " WHERE ("
				
				+ showIntTitle + " LIKE '%" + phrase + "%'"
				+ " OR "
				+ showIntDesc + " LIKE '%" + phrase + "%'" 
				+ " OR " 
				+ showIntSubtitle + " LIKE '%" + phrase + "%')" 
				+ " AND " 
				+ showIntEndUtc + " > " + NOW
				+ " ORDER BY " + showIntEndUtc + " LIMIT 0,2)"  
				
				+ " OR " + channelIntChannelName + " LIKE '%" + phrase + "%')";
		WhereCondition cond = new WhereCondition.StringCondition(sql);
		return cond;
	}

	public StreamInt getFirstStream() {
		// Returns whichever row the database yields first, or null when the table is empty.
		List<StreamInt> streams = streamIntDao.queryBuilder()
				.limit(1).list();
		return streams.size() > 0 ? streams.get(0) : null;
	}

	public StreamInt getWorkingStream() {
		// Looks up the first stream with the fixed ChannelId "eurosport", or returns null.
		List<StreamInt> streams = streamIntDao.queryBuilder()
				.where(StreamIntDao.Properties.ChannelId.eq("eurosport"))
				.limit(1).list();
		return streams.size() > 0 ? streams.get(0) : null;
	}

}
