/*
 * Lists TV tips for one day, today by default, with a header button that toggles a menu to pick
 * today, tomorrow or the day after. Each pick, each resume and each TV_SHOW_UPDATED broadcast
 * calls update. That call loads the tips for the chosen frame through DataFacade in a
 * BackgroundDialog, then either fills the adapter or shows the no-tips message. The broadcast
 * receiver is registered in onAttach and unregistered in onDetach, so those two calls must stay
 * paired. Tapping a show's info forwards its id to the host activity, which must implement
 * OnTvShowInfoListener.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.adapter.TvShowListAdapter;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.OnShowInfoSelectedListener;
import ch.sydelin.tvplus.model.OnTvShowInfoListener;
import ch.sydelin.tvplus.utils.BackgroundDialog;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.IntentAction;
import ch.sydelin.tvplus.utils.TimeFrameStrategy;
import ch.sydelin.tvplus.utils.Util;

import com.cylatra.model.dao.TVShowInt;

import java.util.List;

public class TippsFragment extends AbstractTvShowListFramgent implements OnShowInfoSelectedListener {

    // use newInstance static factory
    public static Fragment newInstance() {
        // Delegates to newTippsFragment; both return a new instance with no arguments.
        return TippsFragment.newTippsFragment();
    }

    /**
     * Created in onCreateView; updateData and onShowInfoSelected work through it.
     */
    private TvShowListAdapter adapter;

    private ProgressBar progress;

    private ListView listView;

    /**
     * The host activity, cast in onAttach; it receives the ids of selected shows.
     */
    private OnTvShowInfoListener listener;

    private TextView noTippsMsg;

    /**
     * Shown or hidden together with arrow, by onRightMenuClick and by each date button.
     */
    private TableLayout dateChoiceMenu;

    private View layout;

    private ImageView arrow;

    public static TippsFragment newTippsFragment() {
        return new TippsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_tipps_list, container, false);
        progress = (ProgressBar) layout.findViewById(R.id.progressBar);
        listView = (ListView) layout.findViewById(android.R.id.list);
        noTippsMsg = (TextView) layout.findViewById(R.id.noTippsMessage);
        noTippsMsg.setTypeface(FontHandler.getTFBold());
        dateChoiceMenu = (TableLayout) layout.findViewById(R.id.dateChoiceMenu);
        arrow = (ImageView) layout.findViewById(R.id.arrow);
        // The header title starts as today to match the frame that onResume loads.
        headerListener.showTitleOnButton(true, getString(R.string.today));


        // Setup all the date buttons in date choice menu
        Button todayBtn = (Button) dateChoiceMenu.findViewById(R.id.today_option);        
        todayBtn.setTypeface(FontHandler.getTFBold());
        // The label joins the localized word with the frame's date string, for example the today
        // string, a comma and FRAME_TODAY_GMT.getDateStr().
        String dateLabel = getString(R.string.today) + ", "+TimeFrameStrategy.FRAME_TODAY_GMT.getDateStr();
        todayBtn.setText(dateLabel);
        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(TimeFrameStrategy.FRAME_TODAY_GMT);
                headerListener.showTitleOnButton(true, getString(R.string.today));
                dateChoiceMenu.setVisibility(View.GONE);
                arrow.setVisibility(View.GONE);
            }
        });

        Button tomorrowBtn = (Button) dateChoiceMenu.findViewById(R.id.tomorrow_option);
        tomorrowBtn.setTypeface(FontHandler.getTFBold());
        dateLabel = getString(R.string.tomorrow) + ", "+TimeFrameStrategy.FRAME_TOMORROW_GMT.getDateStr();
        tomorrowBtn.setText(dateLabel);
        tomorrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(TimeFrameStrategy.FRAME_TOMORROW_GMT);
                headerListener.showTitleOnButton(true, getString(R.string.tomorrow));
                dateChoiceMenu.setVisibility(View.GONE);
                arrow.setVisibility(View.GONE);
            }
        });

        Button theDayAfterTomorrowBtn = (Button) dateChoiceMenu.findViewById(R.id.the_day_after_tomorrow_option);        
        theDayAfterTomorrowBtn.setTypeface(FontHandler.getTFBold());
        // The third button has no word prefix, only the date string.
        dateLabel = TimeFrameStrategy.FRAME_DAY_AFTER_TOMORROW.getDateStr();
        theDayAfterTomorrowBtn.setText(dateLabel);
        theDayAfterTomorrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(TimeFrameStrategy.FRAME_DAY_AFTER_TOMORROW_GMT);
                // No localized word exists for this day, so the header shows the frame's short
                // date string instead.
                headerListener.showTitleOnButton(true, TimeFrameStrategy.FRAME_DAY_AFTER_TOMORROW_GMT.getDateStrShort());
                dateChoiceMenu.setVisibility(View.GONE);
                arrow.setVisibility(View.GONE);
            }
        });

        // Created here, so adapter is null only before onCreateView; updateData checks for that
        // case.
        adapter = new TvShowListAdapter(this, true);
        listView.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress bar appears at once, while the load starts 400 ms later through a Handler
        // on the calling thread's looper. The load is for today, so a resume resets the list to
        // today even if another date was chosen.
        progress.setVisibility(View.VISIBLE);
         new Handler().postDelayed(new Runnable() {
			public void run() {
			        update(TimeFrameStrategy.FRAME_TODAY_GMT);		
			    } }, 400);
    }


    @Override
    public void onDetach() {
        // The receiver registered in onAttach is unregistered here; unregisterReceiver throws
        // IllegalArgumentException if that receiver was never registered.
        listView.setVisibility(View.GONE);
        noTippsMsg.setVisibility(View.GONE);
        headerListener.showTitleOnButton(false, null);
        getActivity().unregisterReceiver(updateReceiver);
        super.onDetach();
    }

    /**
     * Any TV_SHOW_UPDATED broadcast reloads today's tips, whatever date is currently chosen.
     */
    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(TimeFrameStrategy.FRAME_TODAY_GMT);
        }
    };

    protected void update(final TimeFrameStrategy timeFrame) {
        // The BackgroundDialog subclass does the work: the list from loadInBackground goes to
        // onResult, an exception goes to onError, and both paths hide the progress bar.
        new BackgroundDialog<List<TVShowInt>>(getActivity(), true) {
            protected List<TVShowInt> loadInBackground() throws Exception {
                DataFacade dataFacade = DataFacade.getInstance();
                List<TVShowInt> list;
                // The sydelin theme loads only French tipps; other themes load all of them, for
                // the frame's start and end.
                if(Util.isSydelinTheme()) {
                	list = dataFacade.getTeleTippsFrench(timeFrame.getStart(), timeFrame.getEnd());
                } else {
                	list = dataFacade.getTeleTippsAll(timeFrame.getStart(), timeFrame.getEnd());
                }
                return list;
            }

            protected void onResult(final List<TVShowInt> result) {
            	// If the fragment was detached in the meantime, getActivity is null and the result
            	// is dropped.
            	Activity act = getActivity();
                if(act != null) {
                	act.runOnUiThread(new Runnable() {
						public void run() {
		                	// An empty list hides the list and shows the no-tips message instead.
		                	if (result.size() > 0) {
		                		listView.setVisibility(View.VISIBLE);
		                		noTippsMsg.setVisibility(View.GONE);
			                    updateData(result);
			                } else {
			                	listView.setVisibility(View.GONE);
			                	noTippsMsg.setVisibility(View.VISIBLE);
			                }
						}
					});
                }               
                progress.setVisibility(View.GONE);
            }

            protected void onError(Exception e) {
                progress.setVisibility(View.GONE);
            }
        };
    }

    private void updateData(List<TVShowInt> shows) {
        if (adapter != null) {
            // Old rows are removed before the new ones are set, so a reload replaces the list
            // rather than appending to it.
            adapter.removeAll();
            adapter.setShows(shows);
        }
    }

    @Override
    public void onShowInfoSelected(TVShowInt tvShow) {
        // Without a host listener the tap is ignored; otherwise images in the list are hidden
        // first and then the show id is passed on.
        if (listener != null) {
            adapter.hideAllImages();
            listener.onTvShowInfoSelected(tvShow.getId());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast comes first. If the host does not implement OnTvShowInfoListener, nothing
            // below runs, no receiver is registered, and the rethrown exception names the
            // activity.
            listener = (OnTvShowInfoListener) activity;
            // The filter uses the enum constant's name as the action string, which must match what
            // the broadcaster sends.
            getActivity().registerReceiver(updateReceiver, new IntentFilter(IntentAction.TV_SHOW_UPDATED.name()));
            setHeaderValues(false, true, null, R.drawable.menue_tele_icon, 30, 30, getString(R.string.menu_tipps));
            showHeaderButton();
            headerListener.setButtonLogo(null);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTvShowInfoListener");
        }
    }

    @Override
    public void onShowLongClickSelected(TVShowInt tvShow) {}

    @Override
    public void setImageBitmap(final ImageView iv, final Bitmap bmp) {
    	// Bitmaps that arrive after detach are dropped; otherwise setting the image is posted to
    	// the UI thread, since views may only be touched there.
    	if(getActivity() != null) {
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {	                
	            	iv.setImageBitmap(bmp);
	            }
	        });
    	} 
    }
    
    @Override
	public void onRightMenuClick() {
		super.onRightMenuClick();
		   // The menu and the arrow always change together: GONE shows both, and any other state
		   // hides both.
		   if(dateChoiceMenu.getVisibility() == View.GONE) {
			   dateChoiceMenu.setVisibility(View.VISIBLE);
			   arrow.setVisibility(View.VISIBLE);
		   } else {
			   dateChoiceMenu.setVisibility(View.GONE);
			   arrow.setVisibility(View.GONE);
		   }
	}
}
