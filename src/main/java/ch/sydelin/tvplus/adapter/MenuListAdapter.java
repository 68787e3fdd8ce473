/*
 * Feeds a list of menu entries to an Android list view, drawing each entry either as a gap row or
 * as a regular row with background, icon, arrow and label. Entries are appended once each through
 * add, and a position means an index into that list everywhere. The adapter also tracks one active
 * position plus the one before it. setActiveId moves the highlight, setLastActiveId undoes one
 * step, and getActiveElementsState reads the state of whichever entry is active.
 */
package ch.sydelin.tvplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.ui.slideoutmenu.LeftMenuFragment;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

    // --------------------------------------------------
    // # -------------------  MEMBERS ------------------
    // --------------------------------------------------

    public MenuListAdapterListener listener;
    /**
     * Ordered entries; the position passed to getView, isClickable or setActiveId is an index into
     * this list.
     */
    private final ArrayList<LeftMenuFragment.MenuElement> menuElements;

    /**
     * Both start at position 1, so getActiveElementsState needs at least two entries before any
     * setActiveId call.
     */
    private int activeId = 1, lastActiveId = 1;

    // --------------------------------------------------
    // # --------------------- METHODS -----------------
    // --------------------------------------------------

    /**
     * Constructor
     * <p/>
     * Initializes an instance of the class {@link MenuListAdapter}
     *
     * @param listener The activity listening for state changes
     */
    public MenuListAdapter(MenuListAdapterListener listener) {
        super();

        this.listener = listener;

        menuElements = new ArrayList<LeftMenuFragment.MenuElement>();

    }// MenuListAdapter()


    public void add(LeftMenuFragment.MenuElement item) {
        // contains relies on the entry's equals, so an entry equal to one already stored is not
        // added a second time.
        if (!menuElements.contains(item)) {
            menuElements.add(item);
        }
    }// add()


    @Override
    public int getItemViewType(int position) {
        // return 1 for gap elements, 0 for all other elements
        LeftMenuFragment.MenuElement el = menuElements.get(position);

        // Keep in step with getViewTypeCount: the list only hands a recycled view back to a
        // position of the same type, which lets getView choose the layout only when convertView is
        // null.
        return el instanceof LeftMenuFragment.MenuGap ? 1 : 0;
    }// getItemViewType()


    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // two view types: regular entries and gaps
        return 2;
    }// getViewTypeCount()


    @Override
    public int getCount() {
        return menuElements.size();
    }


    @Override
    public Object getItem(int position) {
        return menuElements.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LeftMenuFragment.MenuElement el = menuElements.get(position);

        if (convertView == null) {
            LayoutInflater vi;

            if (el instanceof LeftMenuFragment.MenuGap) {
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.view_menu_entry_gap, null);
            } else {
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.view_menu_entry, null);
            }
        }

        // Gap rows get no binding beyond their inflated layout.
        if (!(el instanceof LeftMenuFragment.MenuGap)) {
            int bg = el.getBg();
            // A bg of -1 leaves a recycled row with whatever background it last had.
            if (bg != -1) {
                // The highlight needs both a clickable entry and the active position; with
                // activeId 3 on a non-clickable entry, that row still gets its normal bg.
                if (el.isClickable() && (position == activeId)
                        ) {
                    if (el.getActiveBg() != -1) {
                        convertView.setBackgroundResource(el.getActiveBg());
                    } else {
                        convertView.setBackgroundResource(R.drawable.menue_button_selected);
                    }
                } else {
                    convertView.setBackgroundResource(bg);
                }
            } // Else keep old/default background...

            final int icon = el.getIcon();
            final ImageView ic = (ImageView) convertView.findViewById(R.id.menu_icon);
            final ImageView arrow = (ImageView) convertView.findViewById(R.id.menu_arrow_icon);

            // With no icon (-1) the bitmap is cleared and the arrow hidden, so a recycled row does
            // not keep the previous entry's icon.
            if (icon != -1) {
                ic.setImageResource(icon);
                arrow.setVisibility(View.VISIBLE);
            } else {
                ic.setImageBitmap(null);
                arrow.setVisibility(View.GONE);
            }

            String txt = el.getTxt();
            TextView label = (TextView) convertView.findViewById(R.id.menu_label);
            label.setTypeface(FontHandler.getTFBold());

            // A null text is shown as empty so the recycled row's old label does not remain.
            if (txt != null) {
                label.setText(txt);
            } else {
                label.setText("");
            }

        }

        return convertView;
    }// getView()


    public boolean isClickable(int id) {
        return menuElements.get(id).isClickable();
    }// isClickable()


    public void setActiveId(int activeId) {
        // Only one step of history is kept: from activeId 1, setActiveId(3) then setActiveId(5)
        // leaves lastActiveId 3, so setLastActiveId returns to 3, not 1.
        lastActiveId = this.activeId;
        this.activeId = activeId;
    }// setActiveId()


    public States getActiveElementsState() {
        return menuElements.get(activeId).getState();
    }


    /**
     * Restores the previously active element and refreshes the list.
     */
    public void setLastActiveId() {
        // lastActiveId is not updated here, so calling this again leaves activeId on the same
        // position.
        activeId = lastActiveId;

        // Redraws the rows so the highlight moves at once; setActiveId alone does not trigger a
        // refresh.
        notifyDataSetChanged();
    }// setLastActiveId()

    public interface MenuListAdapterListener {
        void buttonClicked(States state);
    }


}// class MenuListAdapter
