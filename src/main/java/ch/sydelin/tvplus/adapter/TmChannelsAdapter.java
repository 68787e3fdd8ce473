package ch.sydelin.tvplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;

import com.cylatra.model.dao.ChannelInt;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter for a list of channel logos, bound from ChannelInt entries.
 */
public class TmChannelsAdapter extends BaseAdapter {

    // --------------------------------------------------
    // # -------------------  MEMBERS ------------------
    // --------------------------------------------------

    /**
     * Storage for all actually displayed feed entries!
     */
    private final ArrayList<ChannelInt> feeds = new ArrayList<ChannelInt>();

    /**
     * Must be set before syncNotifyDataSetChanged is called.
     */
    private Activity act;

    /**
     * Activity states of the Feed elements!
     */
    private Hashtable<String, Double> stats;

    /**
     * Position used by getActiveStream. It defaults to 0.
     */
    private int activeId;

    // --------------------------------------------------
    // # --------------------- METHODS -----------------
    // --------------------------------------------------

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
        return feeds.get(position).getId();
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.view_channel_logos, null);
        }

        final ChannelInt stream = feeds.get(position);

        // Reset all critical stuff!
        final ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.channelLogo);
        imgAvatar.setTag(null);

        setChannelLogo(imgAvatar, stream);

        return convertView;
    }// getView()


    /**
     * Displays the cached channel logo for the given stream!
     *
     * @param imgAvatar The imageview that shall receive the logo
     * @param stream    The stream that correlates with the logo!
     */
    private void setChannelLogo(final ImageView imgAvatar, final ChannelInt stream) {

        // The logo is looked up by the channel's file uri.
        final Bitmap bmp = ChnlLogosTask.get(stream.getFileUri());
        imgAvatar.setImageBitmap(bmp);

    }// setChannelLogo()


    /**
     * Adds a new element to the feed list!
     *
     * @param stream
     */
    public void add(ChannelInt stream) {
        // contains relies on ChannelInt.equals and scans the whole list.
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
     * Used to delegate the click action of a channel item to its parent, allowing to change the displayed video !
     *
     * @return The stream that was clicked on.
     */
    public ChannelInt getActiveStream() {
        // ArrayList.get throws IndexOutOfBoundsException if activeId is not a valid position, e.g.
        // after deleteAll.
        return feeds.get(activeId);
    }// getActiveStream()


    /**
     * Stores the given pId as the currently highlighted view.
     *
     * @param pId The id of the active view element.
     */
    public void setActiveId(int pId) {
        activeId = pId;
    }// setActiveId()
    
    
    /**
     * Returns the currently stored, percentage value of the live watched stream (by time)
     *
     * @param chUri the unique channel identifier
     *
     * @return The stored 0 <= statistics <= 1 value!
     */
    public Float getStat(String chUri) {
        // A missing map or key yields 0. Stats exist only after onStatsUpdate has been called.
        return stats != null && stats.containsKey(chUri) ? stats.get(chUri).floatValue() : 0f;
    }// getStats()


    /**
     * Called to deliver/publish the new percentage value of watched live time by time!
     *
     * @param res The result for the currently displayed channel feeds!
     */
    public void onStatsUpdate(final Hashtable<String, Double> res) {
        // The map is kept by reference, not copied.
        this.stats = res;
    }

}// class TmChannelsAdapter
