/*
 * Stores and queries TV show rows and a queue of pending favourite and like changes, all through
 * greenDAO DAOs taken from one session when the singleton is built. Shows enter by parsing
 * protobuf bytes with showFromBytes and saving them in bulk with addShows. Later reads select them
 * by channel, time window, category or highlight flag. User actions change a show's cached flags
 * and like count and add a SyncQueue row. mergeFavLikeShows later reconciles those rows with the
 * server's set of flagged ids and starts async sends. Times are stored as UTC seconds, so every
 * millisecond clock value is divided by 1000 before it is compared.
 */
package ch.sydelin.tvplus.io.sql;

import WPB.WDataEntities;

import ch.sydelin.tvplus.services.DataService;
import ch.sydelin.tvplus.tasks.FavLikeAction;
import ch.sydelin.tvplus.tasks.SetShowAsyncTask;

import com.cylatra.model.dao.ChannelIntDao;
import com.cylatra.model.dao.DaoSession;
import com.cylatra.model.dao.SyncQueue;
import com.cylatra.model.dao.SyncQueueDao;
import com.cylatra.model.dao.TVShowInt;
import com.cylatra.model.dao.TVShowIntDao;
import com.cylatra.model.dao.TVShowIntDao.Properties;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

class TvShowsHandler extends BaseDbHandler {
    /**
     * Taken once from BaseDbHandler when the singleton is built, so every DAO below uses this same
     * session.
     */
    private DaoSession daoSession = getSession();
    private TVShowIntDao tvShowIntDao = daoSession.getTVShowIntDao();
    private SyncQueueDao syncQueueDao = daoSession.getSyncQueueDao();

    private static TvShowsHandler instance;

    private TvShowsHandler() {
    }

    /**
     * Lazily creates the single instance. The synchronized modifier makes concurrent first calls
     * share one object. The synchronized methods below lock on it; the others do not.
     */
    public static final synchronized TvShowsHandler getInstance() {
        if (instance == null)
            instance = new TvShowsHandler();
        return instance;
    }

    /**
     * Checks if Database already has Data
     */
    public synchronized boolean hasByChannel(Long chId, DataService.DAY day) {
        // The day's start in seconds plus 5 * 3600 = 18000 s. For example, a start of
        // 1,000,000,000 ms gives 1,000,000 + 18,000 = 1,018,000. Any show of the channel starting
        // at or after that counts, including shows on later days.
        long start = (day.getStartMillis() / 1000) + 5 * 3600;
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        qb.where(Properties.ChannelId.eq(chId), Properties.Start_utc.ge(start));
        int size = qb.list().size();
        if (size > 0) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized TVShowInt showFromBytes(byte[] value) throws IOException {
        // Parsing happens before any field check, so malformed bytes throw IOException instead of
        // returning null.
        WDataEntities.TVShow tvShow = WDataEntities.TVShow.parseFrom(value);

        // These values are read before validation. For absent fields they hold the protobuf
        // defaults, but they are used only when all six required fields are present.
        Long id = (long) tvShow.getId();
        long startUtc = tvShow.getStartUtc();
        long endUtc = tvShow.getEndUtc();
        String title = tvShow.getTitle();
        Long catId = (long) tvShow.getCategoryId();
        Long chId = (long) tvShow.getChannelId();

        boolean isShowValid = false;
        if (tvShow.hasId() &&
                tvShow.hasStartUtc() &&
                tvShow.hasEndUtc() &&
                tvShow.hasTitle() &&
                tvShow.hasCategoryId() &&
                tvShow.hasChannelId())
            isShowValid = true;

        TVShowInt tvsi;
        // Returns null when any of id, start, end, title, category or channel is missing, so
        // callers must skip null results.
        if (!isShowValid) {
            tvsi = null;
        } else {
            // Only the first image id is kept, and -1 marks a show without images.
            Long imageId = -1L;
            if (tvShow.getImageIdsCount() > 0) {
                imageId = (long) tvShow.getImageIdsList().get(0);
            }

            // A freshly parsed show starts not favourite and not liked, with both like counts at
            // 0. Saving it over an existing row therefore resets those values.
            tvsi = new TVShowInt(id, startUtc, endUtc, title, tvShow.getSubtitle(),
                    tvShow.getDescription(), tvShow.getTeleTipp(), tvShow.getTeleUri(), false, false,  0, 0, imageId, catId, chId);
        }

        return tvsi;
    }

    /**
     * Adds tv shows through a iterable list
     *
     * @param struct list of tv shows
     */
    public synchronized void addShows(Iterable<TVShowInt> struct) {
        // Runs in one transaction, so rows with an existing key are replaced, and the whole batch
        // is written or none of it is.
        tvShowIntDao.insertOrReplaceInTx(struct);
    }

    /**
     * Load all shows by category id
     *
     * @param catId CategoryId as string
     * @return Return list of TV Shows
     */
    public List<TVShowInt> getTVShowsByCategoryId(String catId) {
        return tvShowIntDao.queryBuilder()
                .where(Properties.CategoryId.eq(catId)).list();
    }

    /**
     * Load a show by id
     *
     * @param showId show id
     * @return Tv show
     */
    public TVShowInt getTVShowById(Long showId) {
        // refresh reloads the columns from the database, so an entity already held in the
        // session's identity scope reflects the latest stored flags and counts.
        TVShowInt show = tvShowIntDao.load(showId);
        if (show != null) {
            tvShowIntDao.refresh(show);
        }
        return show;
    }

    /**
     * Load Likes per show for the current time.
     *
     * @return Return Hashtable<ChannelId, Number of Likes of the current show
     */
    public Hashtable<Integer, Integer> getTVShowsLikesByChannelId() {
        Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();
        // A show counts as running when start <= NOW < end, in seconds.
        long NOW = System.currentTimeMillis() / 1000;
        List<TVShowInt> currentShows = tvShowIntDao.queryBuilder()
                .where(Properties.Start_utc.le(NOW), Properties.End_utc.gt(NOW)).list();
        for (TVShowInt show : currentShows) {
            // Uses the updated count, which includes local likes. If two rows of one channel
            // overlap NOW, the one listed later overwrites the earlier in the map.
            map.put(show.getChannelId().intValue(), show.getLikeCountUpd());
        }
        return map;
    }


    /**
     * Load shows selected by channel id and a time interval
     *
     * @param chId channel id
     * @param from interval starting time
     * @param to   interval ending time
     * @return Return list of TV Shows ordered by time ascending
     */
    public List<TVShowInt> getTVShowsByChannelId(Long chId, long from, long to) {
        return tvShowIntDao.queryBuilder().where(Properties.ChannelId.eq(chId),
                Properties.Start_utc.ge(from), Properties.End_utc.le(to)).orderAsc(Properties.Start_utc).list();
    }

    /**
     * Load the current and the next show by channel id
     *
     * @param chId channel id
     * @return up to two Tv shows ordered by end time
     */
    public List<TVShowInt> getCurrentTVShowByChannelId(Long chId) {
        Long NOW = System.currentTimeMillis() / 1000;
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        // Shows not yet ended, ordered by end time and capped at two. The first is the running
        // show, or the next one if there is a gap, and the second follows it. A show ending
        // exactly at NOW is still included.
        qb.where(Properties.End_utc.ge(NOW), Properties.ChannelId.eq(chId));
        qb.orderAsc(Properties.End_utc);
        qb.limit(2);
        return qb.list();
    }

    public List<TVShowInt> getCurrentTVShowByChannelStreamId(String fileUri) {
        Long NOW = System.currentTimeMillis() / 1000;
        // The subquery maps the stream URI, bound as a parameter, to at most one channel id. An
        // unknown URI yields an empty list.
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder()
                .where(new WhereCondition.StringCondition(Properties.ChannelId.columnName + " IN " +
                        "(SELECT " + ChannelIntDao.Properties.Id.columnName + " FROM " + "CHANNEL_INT" +
                        " WHERE " + ChannelIntDao.Properties.FileUri.columnName + "=?" +
                        " LIMIT 1)", fileUri), Properties.End_utc.ge(NOW));
        qb.orderAsc(Properties.End_utc);
        qb.limit(2);
        return qb.list();
    }

    /**
     * Set streamed Likes to show in a time period
     *
     * @param teleIdToCount TeleId and Count
     * @param startUtc      Start time
     * @param endUtc        End time
     */
    public void setLikesCountToShowUpd(Hashtable<Integer, Integer> teleIdToCount, long startUtc, long endUtc) {
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        // Only shows whose teleId is a key of the map and which lie fully inside [startUtc,
        // endUtc] are touched.
        qb.where(Properties.TeleId.in(teleIdToCount.keySet()), Properties.Start_utc.ge(startUtc),
                Properties.End_utc.le(endUtc));
        List<TVShowInt> list = qb.list();
        int count;
        for (TVShowInt show : list) {
            // The map is keyed by teleId. For each matching show the value is added on top of the
            // base count.
            count = teleIdToCount.get(show.getTeleId());
            // The base count stays untouched, and the streamed delta goes into the displayed
            // count. For example, a base of 10 with a streamed value of 3 gives 13.
            show.setLikeCountUpd(show.getLikeCount() + count);
        }
        tvShowIntDao.updateInTx(list);
    }

    /**
     * Set streamed Likes to show in a time period
     *
     * @param teleIdToCount TeleId and Count
     * @param startUtc      Start time
     * @param endUtc        End time
     */
    public void setLikesCountToShow(Hashtable<Integer, Integer> teleIdToCount, long startUtc, long endUtc) {
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        qb.where(Properties.TeleId.in(teleIdToCount.keySet()), Properties.Start_utc.ge(startUtc),
                Properties.End_utc.le(endUtc));
        List<TVShowInt> list = qb.list();
        int count;
        for (TVShowInt show : list) {
            count = teleIdToCount.get(show.getTeleId());
            // Sets both the base and the displayed count to the server value, which drops any
            // local adjustments made by setShowFavLike.
            show.setLikeCount(count);
            show.setLikeCountUpd(count);
        }
        tvShowIntDao.updateInTx(list);
    }

    /**
     * Update a show in database
     *
     * @param show the show to update
     */
    public void updateTVShow(TVShowInt show) {
        tvShowIntDao.update(show);
    }

    public List<TVShowInt> getFavoriteShows() {
        // The boolean flag is compared against 1, its stored integer form.
        return tvShowIntDao.queryBuilder().where(Properties.IsFavorit.eq(1)).list();
    }

    public List<TVShowInt> getNextFavouriteShows(int mins) {
        long NOW = System.currentTimeMillis() / 1000;
        // The window reaches back mins * 3600 seconds, for example 7200 s for mins = 2. There is
        // no upper bound, and the rows come back unordered.
        long EARLIEST_START = (NOW - (mins * 60 * 60));
        return tvShowIntDao.queryBuilder().where(Properties.IsFavorit.eq(1), Properties.Start_utc.ge(EARLIEST_START)).list();
    }


    public List<TVShowInt> getTeleTippsFrench(Calendar start, Calendar stop) {
        // French channels only, with no other languages added.
        return getTeleTipps(start, stop, new String[]{"fr"}, false);
    }

    public List<TVShowInt> getTeleTippsAll(Calendar start, Calendar stop) {
        // Languages are queried in this order, so the result is grouped by language first and by
        // start time within each group.
        return getTeleTipps(start, stop, new String[]{"de", "fr", "en", "it"}, true);
    }

    /**
     * Get all highlighted shows of all channels between two dates
     *
     * @param start  Start time
     * @param stop   End time
     * @param langs  Default languages
     * @param getAll Get also shows of foreign languages
     * @return List of TVShowInt
     */
    private List<TVShowInt> getTeleTipps(Calendar start, Calendar stop, String[] langs, boolean getAll) {
        List<TVShowInt> list = new ArrayList<>();
        // Converts Calendar milliseconds into the seconds used by the Start_utc column. The start
        // is inclusive and the stop exclusive.
        long st = start.getTimeInMillis() / 1000;
        long en = stop.getTimeInMillis() / 1000;
        List<TVShowInt> listLang;
        for (String lang : langs) {
            listLang = getTeleTippsByLang(st, en, lang);
            list.addAll(listLang);
        }

        if (getAll) {
            // Appends highlighted shows from channels of any other language after the grouped
            // ones. list.contains decides membership by TVShowInt.equals, and each check scans the
            // whole list.
            List<TVShowInt> completeList = getTeleTippsComplete(st, en);
            //get tele tipps for other languages
            for (TVShowInt show : completeList) {
                if (!list.contains(show)) {
                    list.add(show);
                }
            }
        }
        return list;
    }

    private List<TVShowInt> getTeleTippsByLang(long st, long en, String lang) {
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        // A TeleTipp value above 0 marks a highlighted show. The subquery keeps shows on channels
        // whose language column matches lang.
        qb.where(Properties.Start_utc.ge(st), Properties.Start_utc.lt(en), Properties.TeleTipp.gt(0),
                new WhereCondition.StringCondition(Properties.ChannelId.columnName + " IN " + "(SELECT " +
                        ChannelIntDao.Properties.Id.columnName + " FROM " + "CHANNEL_INT" +
                        " " + " WHERE " + ChannelIntDao.Properties.Language.columnName + " = '" + lang + "')")
        );
        qb.orderAsc(Properties.Start_utc);
        return qb.list();
    }

    private List<TVShowInt> getTeleTippsComplete(long st, long en) {
        QueryBuilder<TVShowInt> qb = tvShowIntDao.queryBuilder();
        // Same window and highlight filter as getTeleTippsByLang, but without the channel language
        // restriction.
        qb.where(Properties.Start_utc.ge(st), Properties.Start_utc.lt(en), Properties.TeleTipp.gt(0));
        qb.orderAsc(Properties.Start_utc);
        return qb.list();
    }

    public synchronized int trim() {
        // The first pass deletes shows older than 8 days. Each later pass widens the cutoff by one
        // day.
        int EXCED_DAYS = 8;
        int count = 0;
        while (true) {
            int qs = trim(EXCED_DAYS);
            count += qs;
            // Stops after a pass that deletes nothing, or after the pass for 19 days, so there are
            // at most 12 passes. The return value is the total number of deleted rows.
            if ((qs <= 0) || (++EXCED_DAYS >= 20)) {
                break;
            }
        }
        return count;
    }

    private synchronized int trim(int daysAgo) {
        long NOW = System.currentTimeMillis() / 1000;
        // The cutoff is daysAgo whole days before now in seconds. For example, daysAgo = 8 means
        // 691,200 s ago.
        long LIMIT = (NOW - (24 * 60 * 60 * daysAgo));
        LazyList<TVShowInt> list = tvShowIntDao.queryBuilder().where(Properties.Start_utc.lt(LIMIT)).listLazyUncached();
        int result = list.size();
        Set<TVShowInt> buf = new HashSet<>();
        // Copies the rows out of the lazy cursor list so the list can be closed before deleting.
        // The count returned is the number matched by the query.
        for (TVShowInt show : list) {
            buf.add(show);
        }
        list.close();
        tvShowIntDao.deleteInTx(buf);
        return result;
    }

    /**
     * The numeric codes stored in SyncQueue's type column: 0 for favourite and 1 for like.
     */
    private enum SyncQueueType {
        FAVORITE(0), LIKE(1);
        private Long value;

        private SyncQueueType(int v) {
            this.value = (long) v;
        }

        public Long value() {
            return value;
        }
    }


    /**
     * The numeric codes stored in SyncQueue's action column: 0 for add and 1 for remove.
     */
    private enum SyncQueueAction {
        ADD(0), REMOVE(1);
        private Long value;

        private SyncQueueAction(int v) {
            this.value = (long) v;
        }

        public Long value() {
            return value;
        }
    }

    /**
     * Records a user's favourite or like change locally. The change waits in the sync queue until
     * mergeFavLikeShows sends it.
     */
    public void setShowFavLike(TVShowInt show, boolean isValue, final FavLikeAction action) {
        //1.remove from sync queue if exists
        Long requiredType = -1L;
        switch (action) {
            case FAVOURITES:
                requiredType = SyncQueueType.FAVORITE.value();
                break;
            case LIKES:
                requiredType = SyncQueueType.LIKE.value();
                break;
        }
        // Deleting every queued row for this teleId and type leaves only the newest intent, so
        // toggling twice sends one final state instead of both steps.
        List<SyncQueue> list = syncQueueDao.queryBuilder()
                .where(SyncQueueDao.Properties.ShowId.eq(show.getTeleId()),
                        SyncQueueDao.Properties.Type.eq(requiredType)).list();
        syncQueueDao.deleteInTx(list);
        //add to sync queue
        SyncQueue sq = new SyncQueue();
        // isValue true queues ADD, and false queues REMOVE.
        sq.setAction((isValue ? SyncQueueAction.ADD.value() : SyncQueueAction.REMOVE.value()));
        sq.setType(requiredType);
        sq.setShowId(show.getTeleId());
        syncQueueDao.insertOrReplace(sq);
        //2. cache data
        switch (action) {
            case FAVOURITES:
                show.setIsFavorit(isValue);
                break;
            case LIKES:
                show.setIsLiked(isValue);
                if (isValue) {
                    // Only the displayed count moves. The base count is left for the server values
                    // set by setLikesCount* to overwrite.
                    show.setLikeCountUpd(show.getLikeCountUpd() + 1);
                } else {
                    int value = show.getLikeCountUpd() - 1;
                    // Clamps at zero, so unliking a show whose displayed count is 0 keeps it at 0.
                    if (value < 0) value = 0;
                    show.setLikeCountUpd(value);
                }
                break;
        }
        // The show is written back by key, so it must already exist in the table.
        tvShowIntDao.update(show);
    }

    public void removeFavoriteShows(List<TVShowInt> shows) {
        for (TVShowInt show : shows) {
            // Each show gets its own queued REMOVE and its own update, with no shared transaction.
            setShowFavLike(show, false, FavLikeAction.FAVOURITES);
        }
    }

    /**
     * Merges the favourite or like flags from the server with the pending sync queue
     * and sends the pending changes.
     *
     * @param teleIds  tele ids flagged on the server
     * @param action   kind of flag to merge
     * @param startUtc Start time
     * @param endUtc   End time
     */
    public synchronized void mergeFavLikeShows(Set<Integer> teleIds, final FavLikeAction action, long startUtc, long endUtc) {
        //    0: FAVORITE
        //    1: LIKE
        Long requiredType = -1L;
        switch (action) {
            case FAVOURITES:
                requiredType = SyncQueueType.FAVORITE.value();
                break;
            case LIKES:
                requiredType = SyncQueueType.LIKE.value();
                break;
        }

        //compare with sync queue data (REMOVE)
        List<SyncQueue> toDeleteList = syncQueueDao.queryBuilder().where(SyncQueueDao.Properties.Action.eq(SyncQueueAction.REMOVE.value()),
                SyncQueueDao.Properties.Type.eq(requiredType)).list();
        // Mutates the caller's teleIds set. The set ends up holding the merged truth used to set
        // the flags below.
        List<Integer> pendingRemoveIds = new ArrayList();
        List<SyncQueue> removesNotOnServer = new ArrayList<>();
        for (SyncQueue item : toDeleteList) {
            boolean found = false;
            for (Integer l : teleIds) {
                // A pending REMOVE for an id the server still flags wins locally. The id is
                // dropped from teleIds, and the row stays in the send list.
                if (l.equals(item.getShowId())) {
                    //if is in database and server shows should be displayed
                    pendingRemoveIds.add(l);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A pending REMOVE for an id the server no longer flags needs no send. It is
                // dropped only from the in-memory list, and its queue row is not deleted here.
                removesNotOnServer.add(item);
            }
        }
        teleIds.removeAll(pendingRemoveIds);
        toDeleteList.removeAll(removesNotOnServer);

        //compare with sync queue data (ADD)
        List<SyncQueue> toAddList = syncQueueDao.queryBuilder().where(SyncQueueDao.Properties.Action.eq(SyncQueueAction.ADD.value()),
                SyncQueueDao.Properties.Type.eq(requiredType)).list();
        List<Integer> pendingAddIds = new ArrayList<>();
        List<SyncQueue> addsOnServer = new ArrayList<>();
        for (SyncQueue item : toAddList) {
            boolean found = false;
            for (Integer l : teleIds) {
                // A pending ADD the server already has is left out of the send list. Otherwise its
                // id joins teleIds, so the local add shows until it is sent.
                if (l.equals(item.getShowId())) {
                    //if is in database and server shows should be displayed
                    found = true;
                    addsOnServer.add(item);
                    break;
                }
            }
            if (!found) {
                pendingAddIds.add(item.getShowId());
            }
        }
        // Example: server {1,2} with queued REMOVE 2, REMOVE 5, ADD 3 and ADD 1. This gives
        // teleIds {1,3}, and the rows sent are REMOVE 2 and ADD 3.
        teleIds.addAll(pendingAddIds);
        toAddList.removeAll(addsOnServer);

        //set flags
        LazyList<TVShowInt> list = tvShowIntDao.queryBuilder()
                .where(Properties.Start_utc.ge(startUtc),
                        Properties.End_utc.le(endUtc)).listLazyUncached();
        Set<TVShowInt> set = new HashSet<>();
        switch (action) {
            case FAVOURITES:
                for (TVShowInt item : list) {
                    // Every show in the window gets its flag rewritten, so shows not in the merged
                    // set are cleared even if they were set before.
                    boolean contains = teleIds.contains(item.getTeleId());
                    item.setIsFavorit(contains);
                    set.add(item);
                }
                break;
            case LIKES:
                for (TVShowInt item : list) {
                    boolean contains = teleIds.contains(item.getTeleId());
                    item.setIsLiked(contains);
                    set.add(item);
                }
                break;
        }
        // The lazy cursor is closed before the batch update. The entities were already copied into
        // the set.
        list.close();
        tvShowIntDao.updateInTx(set);

        List<SyncQueue> toSyncList = new ArrayList<>();
        toSyncList.addAll(toDeleteList);
        toSyncList.addAll(toAddList);

        for (final SyncQueue sync : toSyncList) {
            // Any action code other than ADD is sent as a removal.
            final boolean isRemove = (!sync.getAction().equals(SyncQueueAction.ADD.value()));
            SetShowAsyncTask setShowAsyncTask = new SetShowAsyncTask(sync.getShowId(),
                    action, isRemove, new SetShowAsyncTask.SetShowCallback() {
                @Override
                public void onComplete(boolean result) {
                    // The queue row is deleted only once sent; a failed send stays for the next sync.
                    if (result) {
                        // Runs when the async task reports back, possibly after this synchronized
                        // method has returned, so the delete is not covered by its lock.
                        syncQueueDao.delete(sync);
                    }
                }
            });
            setShowAsyncTask.execute();
        }
    }

    public void resetLikesCount(long startUtc, long endUtc) {
        LazyList<TVShowInt> list = tvShowIntDao.queryBuilder()
                .where(Properties.Start_utc.ge(startUtc),
                        Properties.End_utc.le(endUtc)).listLazyUncached();
        // Both counts are zeroed for shows fully inside the window. Each row is updated on its
        // own, outside any shared transaction.
        for (TVShowInt item : list) {
            item.setLikeCount(0);
            item.setLikeCountUpd(0);
            tvShowIntDao.update(item);
        }
        list.close();
    }

    public Calendar getLatestTvShowEndUTC() {
        String endUtcCol = Properties.End_utc.columnName;
        Calendar result = null;
        List<TVShowInt> q = tvShowIntDao.queryBuilder()
                .where(new WhereCondition.StringCondition(endUtcCol + " = (SELECT MAX("+endUtcCol+") FROM "+"TVSHOW_INT"+")"))
                .build().list();
        // Returns null when the table is empty.
        if(q.size() > 0) {
            TVShowInt tvShow = q.get(0);
            result = Calendar.getInstance();
            result.setTimeInMillis(tvShow.getStart_utc() * 1000);
        }
        return result;
    }

    public Set<String> getAllImageIds() {
        Set<String> ids = new HashSet<>();
        LazyList<TVShowInt> list = tvShowIntDao.queryBuilder().listLazyUncached();
        for (TVShowInt item : list) {
            // Shows parsed without images were saved with imageId -1, so the set can contain "-1".
            // Duplicates collapse because the result is a set.
            ids.add(String.valueOf(item.getImageId()));
        }
        list.close();
        return ids;
    }
}
