/*
 * Gives the app one access point to the stream, channel group, category, image and TV show
 * handlers, mostly by passing calls straight through. It keeps the last stream list, filled at
 * construction and replaced by getAllStreams and addStreams, so getAllStreamsCached can answer
 * without a database query. The wrappers that turn bytes or protocol objects into entities log an
 * IOException and return null instead of throwing. The methods that set like counts, merge
 * favourite or like ids, or reset likes pass the handler a window in epoch seconds from two hours
 * before now to five hours after the end of today.
 */
package ch.sydelin.tvplus.io.sql;

import WPB.WDataEntities;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.services.DataService;
import ch.sydelin.tvplus.tasks.FavLikeAction;
import ch.sydelin.tvplus.tasks.StreamsGetTask;

import com.cylatra.model.dao.CategoryInt;
import com.cylatra.model.dao.ChannelGroupInt;
import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFacade {
    
    private Logger logger = LoggerFactory.getLogger(DataFacade.class);
    private static DataFacade instance = null;
    private final ImagesHandler imagesHandler;
    private final TvCategoriesHandler tvCategoriesHandler;
    private final TvChannelGroupsHandler tvChannelGroupsHandler;
    private final TvShowsHandler tvShowsHandler;
    private final StreamsHandler streamsHandler;
    /**
     * Volatile so a list set under the lock is seen by getAllStreamsCached, which reads it without
     * locking.
     */
    private volatile List<StreamInt> cachedStreams = null;
    
    
    private DataFacade() {
        // streamsHandler has to be assigned first, since getAllStreams on the next line uses it;
        // the other handlers are still unset when it runs.
        streamsHandler = StreamsHandler.getInstance();
        cachedStreams = getAllStreams();
        imagesHandler = ImagesHandler.getInstance();
        tvCategoriesHandler = TvCategoriesHandler.getInstance();
        tvChannelGroupsHandler = TvChannelGroupsHandler.getInstance();
        tvShowsHandler = TvShowsHandler.getInstance();
    }
    
    /**
     * Lazily creates the single instance under the class lock; the first call also fills the
     * stream cache through the constructor.
     */
    public static final synchronized DataFacade getInstance() {
        if (instance == null) {
            instance = new DataFacade();
        }
        return instance;
    }
    
    //Streams Handler
    
    public synchronized List<StreamInt> getAllStreams() {
        // Hits the database on every call and replaces the cache with the result. Synchronized
        // like addStreams, so a list read before a replace cannot overwrite the new cache.
        cachedStreams = streamsHandler.getAllStreams(null);
        return cachedStreams;
    }
    
    public List<StreamInt> getAllStreamsCached() {
        // Returns the list from the last getAllStreams or addStreams call without touching the
        // database, as the same list object the cache holds.
        return cachedStreams;
    }
    
    public List<StreamInt> getStreamsByLanguage(StreamsGetTask.LANG[] l, String key) {
        
        // Reads the set of other languages from the handler and passes it back with the requested
        // languages and key in a second call.
        Set<String> others = streamsHandler.getOtherLangs();

        return streamsHandler.getStreamsByLanguage(l, key, others);
    }
    
    /**
     * Synchronized like addStreams, so it does not read while a stream replacement made through
     * this facade is between its delete and insert.
     */
    public synchronized StreamInt getFirstStream() {
        return streamsHandler.getFirstStream();
    }
    
    public synchronized void addStreams(List<StreamInt> streamInts) {
        // The cache takes the caller's list itself before the table is rewritten, so later changes
        // the caller makes to that list show up in getAllStreamsCached.
        cachedStreams = streamInts;
        // Old rows are deleted before the new ones are inserted; both steps run under the facade
        // lock, so two addStreams calls cannot interleave.
        streamsHandler.deleteAllStreams();
        streamsHandler.addStreams(streamInts);
    }
    
    public StreamInt getStreamIntByFileUri(String fileUri) {
        return streamsHandler.getStreamIntByFileUri(fileUri);
    }
    
    public StreamInt getStreamIntById(String channelStreamId) {
        return streamsHandler.getStreamIntById(channelStreamId);
    }
    
    public StreamInt getStreamIntByIdRaw(String channelStreamId) {
        return streamsHandler.getStreamIntByIdRaw(channelStreamId);
    }
    
    // Tv Channel groups handler
    public WDataEntities.TVChannelGroup tvChannelGroupsFromBytes(byte[] bytes) {
        WDataEntities.TVChannelGroup tvCh = null;
        
        try {
            tvCh = tvChannelGroupsHandler.tvChannelGroupFromBytes(bytes);
        } catch (IOException e) {
            logger.warn("Error adding tv group channel", e);
        }
        
        return tvCh;
    }
    
    public ChannelGroupInt channelGroupFromTVchGroup(WDataEntities.TVChannelGroup tvChannelGroup){
        ChannelGroupInt cg = null;
        
        try {
            cg = tvChannelGroupsHandler.channelGroupFromTVchGroup(tvChannelGroup);
        } catch (IOException e) {
            logger.warn("Error adding tv group channel", e);
        }
        
        return cg;
    }
    
    public ChannelInt channelFromTVchannel(WDataEntities.TVChannel tvChannel) {
        return tvChannelGroupsHandler.channelFromTVchannel(tvChannel);
    }
    
    public ChannelInt getChannelById(Long channelId) {
        return tvChannelGroupsHandler.getChannelById(channelId);
    }
    
    public ChannelInt getTVChannelByUri(String channelUri) {
        return tvChannelGroupsHandler.getTVChannelByUri(channelUri);
    }
    
    public List<ChannelInt> getAllTVChannels() {
        return tvChannelGroupsHandler.getAllTvChannels();
    }
    
    public List<ChannelInt> getTvChannels() {
        return tvChannelGroupsHandler.getTvChannels();
    }
    
    public Hashtable<Long, String> getChannelIdToUri() {
        return tvChannelGroupsHandler.getChannelIdToUri();
    }
    
    //Categories Handler
    
    public CategoryInt categoryFromBytes(byte[] bytes) {
        
        CategoryInt cat = null;
        
        try {
            cat = tvCategoriesHandler.categoryFromBytes(bytes);
        } catch (IOException e) {
            logger.warn("Error adding category", e);
        }
        
        return cat;
    }
    
    //Images Handler
    
    public void addImage(Long id) {
        imagesHandler.add(id);
    }
    
    public Bitmap getImageById(Long id, boolean fullSize) {
        return imagesHandler.getImageById(id, fullSize);
    }
    
    //Tv Show Handler
    public TVShowInt showFromBytes(byte[] bytes) {
        TVShowInt showInt = null;
        try {
            showInt = tvShowsHandler.showFromBytes(bytes);
        } catch (IOException e) {
            logger.warn("Error adding tv show", e);
        }
        
        return showInt;
    }
    
    /**
     * Unlike the replace methods below, this adds shows without deleting first and takes no facade
     * lock.
     */
    public void addShows(Iterable<TVShowInt> shows) {
        tvShowsHandler.addShows(shows);
    }
    
    public synchronized  void addCategories(Iterable<CategoryInt> categories) {
        // The facade lock spans the delete and the insert, but only for callers that go through
        // this facade.
        tvCategoriesHandler.deleteAll();
        tvCategoriesHandler.addCategories(categories);
    }
    
    public synchronized void addChannelGroups(Iterable<ChannelGroupInt> groups) {
        tvChannelGroupsHandler.deleteAllChannelGroups();
        tvChannelGroupsHandler.addChannelGroups(groups);
    }
    
    public synchronized  void addChannels(Iterable<ChannelInt> channels) {
        // Channels and channel groups are cleared by separate delete calls, so replacing one
        // leaves the other as it was.
        tvChannelGroupsHandler.deleteAllChannels();
        tvChannelGroupsHandler.addChannels(channels);
    }
    
    public List<TVShowInt> getCurrentTVShowByChannelId(Long chId) {
        return tvShowsHandler.getCurrentTVShowByChannelId(chId);
    }
    
    public List<TVShowInt> getCurrentTVShowByChannelStreamId(String channelStreamId) {
        return tvShowsHandler.getCurrentTVShowByChannelStreamId(channelStreamId);
    }
    
    public int trimTVShows() {
        int removed = tvShowsHandler.trim();
        logger.info("epgs - removed " + removed + " old TvShows");
        return removed;
    }
    
    public TVShowInt getTVShow(Long id) {
        return tvShowsHandler.getTVShowById(id);
    }
    
    public void updateTVShow(TVShowInt show) {
        tvShowsHandler.updateTVShow(show);
    }

    
    public List<TVShowInt> getFavoriteShows() {
        return tvShowsHandler.getFavoriteShows();
    }
    
    public List<TVShowInt> getTeleTippsFrench(Calendar rightNow, Calendar abendZeit) {
        return tvShowsHandler.getTeleTippsFrench(rightNow, abendZeit);
    }
    
    public List<TVShowInt> getNextFavouriteShows(int mins) {
        return tvShowsHandler.getNextFavouriteShows(mins);
    }
    
    public List<TVShowInt> getTeleTippsAll(Calendar startCal, Calendar endCal) {
        return tvShowsHandler.getTeleTippsAll(startCal, endCal);
    }
    public List<TVShowInt> getTVShowsByChannelId(Long chId, long startUtc, long endUtc) {
    	return tvShowsHandler.getTVShowsByChannelId(chId, startUtc, endUtc);
    }
    
    public Hashtable<Integer, Integer> getTVShowsLikesByChannelId() {
        return tvShowsHandler.getTVShowsLikesByChannelId();
    }
    
    public Calendar getLatestTvShowEndUTC() {
        return tvShowsHandler.getLatestTvShowEndUTC();
    }
    
    public Set<String> getAllUsedImageIds() {
        return tvShowsHandler.getAllImageIds();
    }
    
    public void removeFavoriteShows(List<TVShowInt> shows) {
        tvShowsHandler.removeFavoriteShows(shows);
    }
    
    public void setLikesCountToShow(Hashtable<Integer, Integer> teleIdToLikesNo, boolean update) {
        // The update flag chooses the handler's Upd variant; both get the same window, recomputed
        // at each call.
        if(update) {
            tvShowsHandler.setLikesCountToShowUpd(teleIdToLikesNo, getFavLikeStartUtc(), getFavLikeEndUtc());
        } else {
            tvShowsHandler.setLikesCountToShow(teleIdToLikesNo, getFavLikeStartUtc(), getFavLikeEndUtc());
        }
    }
    
    public void setShowFavorite(TVShowInt show, boolean isUserFav) {
        // Favourites and likes share one handler method, told apart by the FavLikeAction value.
        tvShowsHandler.setShowFavLike(show, isUserFav, FavLikeAction.FAVOURITES);
    }
    
    public void setShowLike(TVShowInt show, boolean isUserFav) {
        tvShowsHandler.setShowFavLike(show, isUserFav, FavLikeAction.LIKES);
    }    
    public void setFavoriteShows(Set<Integer> favoriteIds) {
        tvShowsHandler.mergeFavLikeShows(favoriteIds, FavLikeAction.FAVOURITES, getFavLikeStartUtc(), getFavLikeEndUtc());
    }
    
    public void setLikeShows(Set<Integer> likeIds) {
        tvShowsHandler.mergeFavLikeShows(likeIds, FavLikeAction.LIKES, getFavLikeStartUtc(), getFavLikeEndUtc());
    }
    
    public void resetLikesCount() {
        tvShowsHandler.resetLikesCount(getFavLikeStartUtc(), getFavLikeEndUtc());
    }
    
    private long getFavLikeStartUtc() {
        // cetOffset is one hour in seconds; at 1,000,000,000 ms since the epoch, 1,000,000 s minus
        // 7,200 s gives 992,800.
        long cetOffset = 3600;
        //now minus two hours, in seconds
        long startUtcSec = System.currentTimeMillis()/1000-cetOffset*2;
        return startUtcSec;
    }
    
    private long getFavLikeEndUtc() {
        // If today ends at 86,400,000 ms, 86,400 s plus 18,000 s gives 104,400; the result is in
        // seconds like getFavLikeStartUtc, so both bounds share one scale.
        long endUtcMs = DataService.DAY.TODAY.getEndMillis();
        long cetOffset = 3600;
        //end of today plus five hours, in seconds
        long endUtcSec = endUtcMs/1000+cetOffset*5;
        return endUtcSec;
    }
}
