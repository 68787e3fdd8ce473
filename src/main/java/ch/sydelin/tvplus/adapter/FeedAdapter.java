package ch.sydelin.tvplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.OnShowInfoSelectedListener;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.tasks.EpgGetTask;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.TextUtils;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * List adapter for channel rows showing current/next EPG text, logo and a watched/pending bar.
 * setActivity must be called before any EPG callback or syncNotifyDataSetChanged runs, since both
 * post through act.
 */
public class FeedAdapter extends BaseAdapter {
    private final DataFacade dataFacade = DataFacade.getInstance();

    // --------------------------------------------------
    // # -------------------  MEMBERS ------------------
    // --------------------------------------------------

    private Activity act;
    private OnShowInfoSelectedListener showListener;

    /**
     * Storage for all actually displayed feed entries!
     */
    private final ArrayList<StreamInt> feeds = new ArrayList<StreamInt>();

    /**
     * Contains all feeds that are currently communicating with the server (by sending an epg request).
     */
    private final Set<String> epgsInProgress = new HashSet<String>();

    /**
     * Contains all processed feeds... if a feed is restlessly stored in this cache, then an epg entry is hold for it!
     */
    private FeedCache feedCache;

    /**
     * Activity states of the Feed elements!
     */
    private Hashtable<String, Double> stats;

    /**
     * A cache of all views that were searched for, each view and its sub views will be mapped to an id, allowing to
     * avoid deeper searches through the view hierarchie!
     */
    private final Hashtable<View, Hashtable<Integer, View>> viewsCache = new Hashtable<View, Hashtable<Integer, View>>();

    /**
     * Position of the highlighted row. It defaults to 0, so the first row is highlighted until
     * setActiveId is called.
     */
    private int activeId;

    // --------------------------------------------------
    // # --------------------- METHODS -----------------
    // --------------------------------------------------

    /**
     * Constructor
     * <p/>
     * Initializes an instance of the class {@link FeedAdapter}
     */
    public FeedAdapter(final OnShowInfoSelectedListener listener) {
        this.feedCache = FeedCache.getInstance();
        this.showListener = listener;
    }// FeedAdapter()


    /**
     * Returns the amount up items displayed
     *
     * @return the amount up items displayed
     */
    @Override
    public int getCount() {
        return feeds.size();
    }// getCount()


    /**
     * Returns a single item at the given position!
     *
     * @param position The position of the item that shall be retrieved!
     *
     * @return The item at the given position
     */
    @Override
    public Object getItem(int position) {
        return feeds.get(position);
    }// getItem()


    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, so they change whenever the list order changes.
        return position;
    }// getItemId()


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    /**
     * Checks wether the given view has already been searched for, on the one hand, this method decides whether a view
     * was already searched for (and is then already stored in {@link #viewsCache } or not and then fetch the view and
     * store it into the cache for further use.
     *
     * @param searchIn The view (container) that may already hold the view of the given id.
     * @param id       The id of the view that shall be fetched!
     *
     * @return The view (instance) of the given id and the given layout!
     */
    private View findViewById(View searchIn, int id) {
        // Results are cached per container view, so recycled row views skip the hierarchy search
        // on later binds. This class never removes entries. Hashtable rejects null values, so the
        // id must exist under searchIn.
        Hashtable<Integer, View> subviews = viewsCache.get(searchIn);
        View subV;
        if (subviews != null) {
            if ((subV = subviews.get(id)) == null) {
                subV = searchIn.findViewById(id);
                subviews.put(id, subV);
                viewsCache.put(searchIn, subviews);
            }
        } else {
            // Create a new entry for the cache and restart method execution!
            viewsCache.put(searchIn, new Hashtable<Integer, View>());
            // The empty table was just stored, so this call takes the first branch; recursion is
            // one level deep.
            subV = findViewById(searchIn, id);
        }

        return subV;
    }// findViewById()

    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view is inflated only when nothing is offered for recycling; otherwise every field
            // below must be reset for the new row.
            convertView = vi.inflate(R.layout.view_feed_entry, null);
        }

        final StreamInt stream = feeds.get(position);
        final ImageView imgAvatar = (ImageView) findViewById(convertView, R.id.channelLogo);
        // The logo view may come from another row, so its old tag is cleared before the new logo
        // is set.
        imgAvatar.setTag(null);

        setEpgText(convertView, stream);

        setChannelLogo(imgAvatar, stream);

        // Channel positioning...
        if (position == activeId) {
            convertView.setBackgroundResource(R.drawable.channelbutton_active);
        } else {
            convertView.setBackgroundResource(R.drawable.channel_button);
        }

        return convertView;
    }

    /**
     * Posted via runOnUiThread so EPG callbacks can call it. It shows the EPG fields, hides the
     * channel name and writes only the next-show texts.
     */
    private void setNextSection(final TextView epgCurrentTim, final TextView epgNextTim, final TextView epgCurrentTxt,
                                final TextView epgNextTxt, final TextView epgCurrentChannel, final String nxtTim,
                                final String nxtTxt) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epgCurrentTim.setVisibility(View.VISIBLE);
                epgNextTim.setVisibility(View.VISIBLE);
                epgCurrentTxt.setVisibility(View.VISIBLE);
                epgNextTxt.setVisibility(View.VISIBLE);
                epgCurrentChannel.setVisibility(View.GONE);

                epgNextTim.setText(nxtTim);
                epgNextTxt.setText(nxtTxt);
            }
        });
    }

    /**
     * Same as setNextSection, but writes only the current-show texts. The two calls can arrive in
     * either order without overwriting each other.
     */
    private void setCurrentSection(final TextView epgCurrentTim, final TextView epgNextTim, final TextView epgCurrentTxt,
                                   final TextView epgNextTxt, final TextView epgCurrentChannel, final String currentTim,
                                   final String currentTxt) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epgCurrentTim.setVisibility(View.VISIBLE);
                epgNextTim.setVisibility(View.VISIBLE);
                epgCurrentTxt.setVisibility(View.VISIBLE);
                epgNextTxt.setVisibility(View.VISIBLE);
                epgCurrentChannel.setVisibility(View.GONE);

                epgCurrentTim.setText(currentTim);
                epgCurrentTxt.setText(currentTxt);
            }
        });
    }

    /**
     * Activates information elements (if data are present (=present (then disabled/hidden) loading times are set to
     * visible!)
     *
     * @param imgInfo   The information image can only displayed when correct information are present!
     * @param chUri     The channel uri to check against
     * @param watchedPart Displays the "live percentage diagram"
     * @param pendingPart
     */
    private void setIndicators(final ImageView imgInfo, final String chUri, final View watchedPart, final View pendingPart) {
        // The diagram is drawn on the UI thread as well, because it changes layout params.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgInfo.setVisibility(View.VISIBLE);
                setDiagram(chUri, watchedPart, pendingPart);
            }
        });
    }

    /**
     * Parses all epg informations, either pulled from the local {@link FeedCache} or retrieved from the associated
     * server!
     *
     * @param convertView
     * @param stream
     */
    private void setEpgText(final View convertView, final StreamInt stream) {
        // Every view is reset before the cached or requested data is applied. Row views are
        // recycled, and stale text, visibility or tags from another channel would otherwise
        // remain.
        final TextView epgCurrentChannel = (TextView) findViewById(convertView, R.id.current_channel);
        epgCurrentChannel.setTypeface(FontHandler.getTFBold());

        final TextView epgCurrentTim = (TextView) findViewById(convertView, R.id.fe_current_show_tim);
        epgCurrentTim.setTypeface(FontHandler.getTFBold());

        final TextView epgCurrentTxt = (TextView) findViewById(convertView, R.id.fe_current_show_txt);
        epgCurrentTxt.setTypeface(FontHandler.getTFBold());

        final TextView epgNextTim = (TextView) findViewById(convertView, R.id.fe_next_show_tim);
        epgNextTim.setTypeface(FontHandler.getTFRoman());

        final TextView epgNextTxt = (TextView) findViewById(convertView, R.id.fe_next_show_txt);
        epgNextTxt.setTypeface(FontHandler.getTFRoman());

        final ImageView imgInfo = (ImageView) convertView.findViewById(R.id.feedInfoButton);
        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the current show id set below or by onCurrentShow. If the tag is
                // null because no show has been bound yet, the click is ignored.
                Long showId = (Long) v.getTag();
                if(showId != null) {
                    final TVShowInt tvShow = dataFacade.getTVShow(showId);
                    showListener.onShowInfoSelected(tvShow);
                }
            }
        });
        imgInfo.setVisibility(View.GONE);

        final View pendingPart = findViewById(convertView, R.id.pendingPart);
        final View watchedPart = findViewById(convertView, R.id.watchedPart);
        watchedPart.setVisibility(View.GONE);
        pendingPart.setVisibility(View.GONE);

        // Prepare...
        epgCurrentTim.setVisibility(View.GONE);
        epgNextTim.setVisibility(View.GONE);
        epgCurrentTxt.setVisibility(View.GONE);
        epgNextTxt.setVisibility(View.GONE);
        epgCurrentChannel.setVisibility(View.VISIBLE);

        epgCurrentChannel.setText(stream.getName());
        epgCurrentTim.setText("");
        epgCurrentTxt.setText("");
        epgNextTim.setText("");
        epgNextTxt.setText("");

        final String chUri = stream.getChannelId();
        final String url = stream.getUrl();

        // The url tags mark which stream the row currently shows. The async callbacks compare
        // against them before writing into views that may have been rebound.
        epgCurrentTxt.setTag(url);
        epgNextTxt.setTag(url);

        // ########################################################################################################

        // Reuse already polled informations...
        CachedFeed feed = retrieveFeed(chUri);

        // onCurrentShow stores chUri as the title when no current show is known. Such a
        // placeholder feed is not shown; it falls through to a new request.
        if (feed != null && !chUri.equals(feed.getCurrTxt())) {

            epgCurrentTim.setVisibility(View.VISIBLE);
            epgNextTim.setVisibility(View.VISIBLE);
            epgCurrentTxt.setVisibility(View.VISIBLE);
            epgNextTxt.setVisibility(View.VISIBLE);
            epgCurrentChannel.setVisibility(View.GONE);

            epgCurrentTim.setText(feed.getCurrentTim());
            epgCurrentTxt.setText(feed.getCurrTxt());
            epgNextTim.setText(feed.getNxtTim());
            epgNextTxt.setText(feed.getNxtTxt());

            imgInfo.setVisibility(View.VISIBLE);
            imgInfo.setTag(feed.getCurrId());

            setDiagram(chUri, watchedPart, pendingPart);

        } else if (!epgsInProgress.contains(chUri)) {
            // Request the epg information from the server!

            epgsInProgress.add(chUri);
            // The entry is registered before the task runs so both callbacks fill this same
            // instance. Until both have arrived, retrieveFeed treats it as incomplete and drops it
            // together with the in-progress mark.
            final CachedFeed cFeed = new CachedFeed();
            feedCache.put(chUri, cFeed);

            new EpgGetTask(stream, new EpgGetTask.EpgCallback() {
                @Override
                public void onNextShow(StreamInt stream, TVShowInt next) {
                    ViewHolder vh;
                    String tim = "", str = "";

                    if (next != null) {
                        tim = TextUtils.getReadableT(next.getStart_utc());
                        str = next.getTitle();
                        vh = new ViewHolder(next.getId(), tim, str);
                    } else vh = new ViewHolder(-1L, tim, str);
                    cFeed.setNextHolder(vh);

                    // This only updates the views if they still show this stream. Otherwise the
                    // row was recycled for another channel, and the data stays only in cFeed.
                    if (((String) epgNextTxt.getTag()).equals(url)) {
                        setNextSection(epgCurrentTim, epgNextTim, epgCurrentTxt, epgNextTxt, epgCurrentChannel,
                                cFeed.getNxtTim(), cFeed.getNxtTxt());
                    }
                }

                @Override
                public void onCurrentShow(StreamInt stream, TVShowInt current) {
                    ViewHolder vh;
                    // chUri is used as the placeholder title when no current show is known; the
                    // check at the top of setEpgText relies on this.
                    String tim = "", str = chUri;

                    if (current != null) {
                        tim = TextUtils.getReadableT(current.getStart_utc());
                        str = current.getTitle();
                        vh = new ViewHolder(current.getId(), tim, str);
                        cFeed.setStartUtc(current.getStart_utc().longValue());
                        cFeed.setEndUtc(current.getEnd_utc().longValue());
                    } else vh = new ViewHolder(-1L, tim, str);
                    cFeed.setCurrentHolder(vh);

                    if (((String) epgCurrentTxt.getTag()).equals(url)) {
                        imgInfo.setTag(current != null ? current.getId() : null);
                        setCurrentSection(epgCurrentTim, epgNextTim, epgCurrentTxt, epgNextTxt, epgCurrentChannel,
                                cFeed.getCurrentTim(), cFeed.getCurrTxt());
                        setIndicators(imgInfo, chUri, watchedPart, pendingPart);
                    }

                    // Only the current-show callback clears the in-progress mark; onNextShow
                    // leaves it set.
                    epgsInProgress.remove(chUri);
                }

                @Override
                public void onError(StreamInt stream) {
                    // Clearing the mark lets the next bind retry. The empty entry left in
                    // feedCache is then dropped by retrieveFeed as incomplete.
                    epgsInProgress.remove(chUri);
                }
            }).execute();
        }
    }// setEpgText()

    /**
     * Returns a cached {@link CachedFeed} dependent on the current time stamp!
     *
     * @param chUri The channel uri whose feed is to be retrieved
     *
     * @return The cached/stored feed instance if valid
     */
    private synchronized CachedFeed retrieveFeed(String chUri) {
        // This returns null and evicts the entry when it is outdated or incomplete, so callers
        // only ever get a fully filled, current feed.
        final CachedFeed feed = feedCache.get(chUri);
        // Seconds, to match the start and end times stored from the EPG callbacks.
        final long NOW = System.currentTimeMillis() / 1000;

        if (feed != null && (feed.isOutdated(NOW) || !feed.isComplete())) {
            // Information is outdated, remove entry and recreate!
            feedCache.remove(feed);
            epgsInProgress.remove(chUri);
            return null;
        }

        return feed;

    }// retrieveFeed()

    /**
     * Activates the Diagram bars below the epgs (here using the channel uri key to align the bars with their data set!)
     *
     * @param chUri       The key used to validate the epg holder!
     * @param watchedPart The mark for the watched part in the live broadcast
     * @param pendingPart
     */
    private void setDiagram(final String chUri, final View watchedPart, final View pendingPart) {
        final CachedFeed cFeed = feedCache.get(chUri);
        // A start or end of 0 means no current show times are known, so the bars stay hidden.
        if (cFeed == null || cFeed.getStartUtc() == 0 || cFeed.getEndUtc() == 0) {
            return;
        }

        watchedPart.setVisibility(View.VISIBLE);
        pendingPart.setVisibility(View.VISIBLE);

        // The value is 0 when no stats exist for the channel. The watched part then gets weight 0
        // and the pending part takes everything.
        final float proc = getStat(chUri);

        // The size is 0 so the weights alone decide the split. For example, proc 0.25 gives
        // watched:pending = 1:3.
        watchedPart.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, proc));
        pendingPart.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (1f - proc)));
    }// setDiagram()

    /**
     * Displays the cached channel logo for the given stream!
     *
     * @param imgAvatar The imageview that shall receive the logo
     * @param stream    The stream that correlates with the logo!
     */
    private void setChannelLogo(final ImageView imgAvatar, final StreamInt stream) {
        // The logo is looked up by channel stream id. TmChannelsAdapter uses the file uri instead.
        final Bitmap bmp = ChnlLogosTask.get(stream.getChannelStreamId());
        imgAvatar.setImageBitmap(bmp);
    }// setChannelLogo()

    /**
     * Adds a new element to the feed list!
     *
     * @param stream
     */
    public void add(StreamInt stream) {
        // contains relies on StreamInt.equals and scans the whole list, so each add costs O(n).
        if (!feeds.contains(stream)) {
            feeds.add(stream);
        }
    }// add()

    /**
     * Stores the given activity reference.
     *
     * @param act The activity (reference) whose view hosts the list of data set
     */
    public void setActivity(final Activity act) {
        this.act = act;

    }// setActivity()

    /**
     * Deletes and clears all elements from the current memory stored feed list!
     */
    public void deleteAll() {
        // feeds is final and initialised at declaration, so it is never null here.
        if (feeds != null) {
            feeds.clear();
        }
    }// deleteAll()

    /**
     * Guarantees that the data changes will be passed and processed in the application's UI (main) thread by setting all
     * changes into a thread-safe queue and processed within the UI thread each as soon as possible.
     */
    public void syncNotifyDataSetChanged() {
        // This throws a NullPointerException if setActivity has not been called.
        this.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }// run()
        });

    }// syncNotifyDataSetChanged()

    /**
     * Stores the given pId as the currently highlighted view.
     *
     * @param pId The id, the view element whith the given id will be highlighted by applying an according background.
     */
    public void setActiveId(int pId) {
        activeId = pId;
    }// setActiveId()

    /**
     * Used to delegate the click action of a channel item to its parent, allowing to change the displayed video !
     *
     * @return The stream that was clicked on.
     */
    public StreamInt getActiveStream() {
        // ArrayList.get throws IndexOutOfBoundsException if activeId is not a valid position, e.g.
        // after deleteAll.
        return feeds.get(activeId);
    }// getActiveStream()

    /**
     * Returns the currently stored, percentaged value of the live watched stream (by time)
     *
     * @param chUri the unique channel identifier
     *
     * @return The stored 0 <= statistics <= 1 value!
     */
    public Float getStat(String chUri) {
        // A missing map or key yields 0, so the diagram then shows nothing watched.
        return stats != null && stats.containsKey(chUri) ? stats.get(chUri).floatValue() : 0f;
    }// getStats()


    /**
     * Called to deliver/publish the new percentaged value of watched live time by time!
     *
     * @param res The result for the currently displayed channel feeds!
     */
    public void onStatsUpdate(final Hashtable<String, Double> res) {
        // The map is kept by reference, so later changes the caller makes to res are visible here.
        this.stats = res;
    }

}// class FeedAdapter
