/*
 * Lists time frames as day rows in an Android list view, labelling each row by its position.
 * Position 1 gets the tomorrow string, position 2 the today string, and any other position the
 * start date of its frame. Frames are appended once each through add, and an active position plus
 * the one before it are tracked. Once setActivity has supplied the activity, the list can be
 * refreshed from any thread through syncNotifyDataSetChanged.
 */
package ch.sydelin.tvplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TimeFrameStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TmDaysAdapter extends BaseAdapter implements View.OnLongClickListener {

    // --------------------------------------------------
    // # -------------------  MEMBERS ------------------
    // --------------------------------------------------

    private Activity act;

    /**
     * Ordered frames; getView reads a frame only for positions other than 1 and 2.
     */
    private final ArrayList<TimeFrameStrategy> elements;

    // --------------------------------------------------
    // # ---------------- HELPER CLASSES ---------------
    // --------------------------------------------------

    public interface MenuListAdapterListener {
        public void buttonClicked(States state);
    }


    // --------------------------------------------------
    // # --------------------- METHODS -----------------
    // --------------------------------------------------

    private int activeId = 1, lastActiveId = 1;

    /**
     * Constructor
     * <p/>
     * Initializes an instance of the class {@link TmDaysAdapter}
     */
    public TmDaysAdapter() {
        super();

        elements = new ArrayList<TimeFrameStrategy>();
    }// TmDaysAdapter()


    public void add(TimeFrameStrategy item) {
        // An item equal to one already stored is skipped, so each frame appears once.
        if (!elements.contains(item)) {
            elements.add(item);
        }
    }// add()

    @Override
    public int getCount() {
        return elements.size();
    }


    @Override
    public TimeFrameStrategy getItem(final int position) {
        return elements.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater vi;
        if (convertView == null) {
            vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.view_day_entry, null);
        }

        TextView dayLabel = (TextView) convertView.findViewById(R.id.dayLabel);

        final Context ctx = CylatraApp.getCtx();
        String label;

        // The label is chosen by position alone, not by the frame stored there, so reordering the
        // frames does not move the tomorrow and today labels.
        switch (position) {
            case 1:
                label = ctx.getString(R.string.tomorrow);
                break;
            case 2:
                label = ctx.getString(R.string.today);
                break;
            default:
                TimeFrameStrategy el = elements.get(position);
                // Formats the frame's start as the day of month, a period and the short month name
                // in the default locale; a new formatter is built on every call.
                label = new SimpleDateFormat("d. MMM").format(el.getStart().getTime());
                break;
        }
        dayLabel.setText(label);

        return convertView;
    }// getView()
    
    
    public void setActiveId(int activeId) {
        // Only one step of history is kept: from 1, setActiveId(2) then setActiveId(4) leaves
        // lastActiveId 2.
        lastActiveId = this.activeId;
        this.activeId = activeId;
    }// setActiveId()
    
    
    /**
     * Restores the previously active element and refreshes the list.
     */
    public void setLastActiveId() {
        // lastActiveId is left unchanged, so repeating this call stays on the same position.
        activeId = lastActiveId;
        
        notifyDataSetChanged();
    }// setLastActiveId()


    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the view's other handling of the
        // event still applies.
        return false;
    }

    public void setActivity(final Activity act) {
        this.act = act;
    }

    /**
     * Guarantees that the data changes will be passed and processed in the application's UI (main) thread by setting all
     * changes into a thread-safe queue and processed within the UI thread each as soon as possible.
     */
    public void syncNotifyDataSetChanged() {
        // setActivity must have been called before this; the posted runnable then runs
        // notifyDataSetChanged on the UI thread.
        this.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }// run()
        });

    }// syncNotifyDataSetChanged()

}// class TmDaysAdapter
