/*
 * Shows one programme's details: the show is loaded by id from the local data facade, then its
 * titles, image, channel line, like count and favourite and like states are drawn. A handler
 * re-runs updateTime every five seconds while the fragment is visible, refreshing the countdown
 * and the play button. Like and favourite taps write through the facade and broadcast a show
 * update, and FAVS_UPDATED and LIKES_UPDATED broadcasts reload the show and redraw it. Play looks
 * up the channel's stream in the background, closes the details through the header listener, and
 * passes the stream with the show times to the hosting activity, which must implement
 * ChannelListener.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.gfx.ImageDownloader;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.ChannelListener;
import ch.sydelin.tvplus.tasks.TVShowDescriptionAsyncTask;
import ch.sydelin.tvplus.utils.BackgroundDialog;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.IntentAction;
import ch.sydelin.tvplus.utils.TextUtils;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.Calendar;

/**
 * A fragment representing a single Show detail screen.
 */
public class EPGDetailFragment extends AbstractHeaderFragment {

	/**
	 * Argument key under which newInstance stores the show id.
	 */
	public static final String ARG_SHOW = "show";

	/**
	 * Static, so it is shared by all instances and holds the close view from the most recent
	 * onCreateView; close() clicks it.
	 */
	private static ImageView close;
	private TVShowInt show;
	/**
	 * Channel name plus start and end times, built in showShow; updateTime appends the countdown
	 * to it.
	 */
	private String baseTitle;

	private View layout;

	private TextView countTxtView;
	private ImageView countBtnView;

	private ChannelListener listener;
	private RelativeLayout likeButton;
	private Handler updateHandler;
	Runnable updateRunner;

	/**
	 * Two hours in seconds (7200); a show starting later than this gets no countdown text.
	 */
	private final long SHOW_START_MAX_SECONDS = 2 * 60 * 60;

	private ImageView playButton;

	private DataFacade dataFacade = DataFacade.getInstance();

	/**
	 * showId must not be null, since putLong takes a primitive; onCreateView reads it back.
	 */
	public static EPGDetailFragment newInstance(Long showId) {
		EPGDetailFragment fragment = new EPGDetailFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_SHOW, showId);
		fragment.setArguments(args);
		return fragment;
	}

	public EPGDetailFragment(){
		// Created once in the constructor so the same object is posted every time; the refresh
		// loop stops once the fragment is not visible, because only updateTime posts it again.
		updateRunner = new Runnable(){
			@Override
			public void run() {

				if(isVisible()){
					updateTime();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layout = inflater.inflate(R.layout.fragment_epg_detail, container, false);

		close = (ImageView)layout.findViewById(R.id.detail_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands this fragment to the header listener to close it; close() triggers this
				// same path.
				headerListener.closeDetails(EPGDetailFragment.this);				
			}
		});

		final Bundle args = getArguments();

		if (args != null) {
			// getLong gives 0 when the key is absent; an id with no stored show leaves show
			// unchanged, which is null on a new fragment.
			final Long showId = args.getLong(ARG_SHOW);
			TVShowInt loaded = 	dataFacade.getTVShow(showId);
			if(loaded != null){
				show = loaded;
			}
		}else{
			show = null;
		}

		final RelativeLayout favButton = (RelativeLayout) layout.findViewById(R.id.detail_fav_button_outer);
						
		likeButton = (RelativeLayout) layout.findViewById(R.id.detail_like_button_outer);

		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleLikeButton();				
			}
		});

		favButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleFavButton();				
			}
		});

		final ImageView tvshowDetail = (ImageView) layout.findViewById(R.id.detail_show_logo);

		final TextView detailsHeader = (TextView) layout.findViewById(R.id.details_header);
		detailsHeader.setTypeface(FontHandler.getTFBold());

		// Placeholder until the download in showShow replaces it.
		tvshowDetail.setImageResource(R.drawable.nopic);

		// Created on the UI thread, so the posted runnable runs there.
		updateHandler = new Handler();

		playButton= (ImageView) layout.findViewById(R.id.detail_play_show);

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
				// The stream lookup runs off the UI thread, keyed by the channel id turned into a
				// string.
				new BackgroundDialog<StreamInt>(getActivity()){
		
					@Override
					protected StreamInt loadInBackground() throws Exception {
						return DataFacade.getInstance().getStreamIntById(""+show.getChannelId());
					}
		
					@Override
					protected void onResult(StreamInt result) {
						
						// A null result does nothing, and the details stay open.
						if(result != null){
						
							headerListener.closeDetails(EPGDetailFragment.this);
						
							long now = System.currentTimeMillis()/1000;
						
							// The details close for any stream found, and it goes to the listener
							// for a show that has started: running or ended, it plays from its start.
							if(show.getStart_utc() <= now){
								listener.onStreamSelected(result, show.getStart_utc(), show.getEnd_utc());
							}
						}
					}
		
					@Override
					protected void onError(Exception error) {}
				};
			}
		});

		// true makes the first draw also download the image; broadcast refreshes pass false.
		showShow(true);

		// Registered after the first draw; onDestroy unregisters it.
		registerReceivers();

		return layout;
	}

	private BroadcastReceiver br;

	private void registerReceivers(){
		br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context c, Intent i) {
				refreshShow();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentAction.FAVS_UPDATED.name());
		filter.addAction(IntentAction.LIKES_UPDATED.name());
		getActivity().registerReceiver(br, filter);
	}
	
	/**
	 * Reloads from the facade so changes made elsewhere appear; if the reload returns null, show
	 * becomes null and showShow draws nothing.
	 */
	protected void refreshShow() {
		if(show != null){
			show = dataFacade.getTVShow(show.getId());
			showShow(false);
		}
	}

	protected void toggleFavButton() {

		if(show != null){
			// Flips the stored flag, redraws the buttons, then broadcasts TV_SHOW_UPDATED with the
			// show's tele id to receivers of that action.
			dataFacade.setShowFavorite(show, !show.getIsFavorit());
			showButtons();

			Intent i = new Intent(IntentAction.TV_SHOW_UPDATED.name());
			i.putExtra("tele_id", show.getTeleId());
			getActivity().sendBroadcast(i);				
		}
	}

	protected void toggleLikeButton() {

		if(show != null){
			// Same flow as toggleFavButton, for the like flag.
			dataFacade.setShowLike(show, !show.getIsLiked());
			showButtons();

			Intent i = new Intent(IntentAction.TV_SHOW_UPDATED.name());
			i.putExtra("tele_id", show.getTeleId());
			getActivity().sendBroadcast(i);	
		}
	}

	private void showShow(boolean updateImage) {

		String channel = "";

		if (show != null) {

			// The channel prefix appears only when the channel is known, giving name, bullet, then
			// start and end times.
			ChannelInt group = dataFacade.getChannelById(show.getChannelId());
			if(group != null){
				channel += group.getDisplayName() + " • ";
			}

			channel += TextUtils.getReadableT(show.getStart_utc()) + " - " + TextUtils.getReadableT(show.getEnd_utc());
			baseTitle = channel;
			updateTime();	
			final ImageView tvshowDetail = (ImageView) layout.findViewById(R.id.detail_show_logo);

			// Only on the first draw, so broadcast refreshes don't download again.
			if(updateImage){
				final Long imageId = show.getImageId();
				
				final ImageDownloader downloader = new ImageDownloader();
				try{
					// The decoded nopic bitmap is the fallback image; an OutOfMemoryError sets the
					// placeholder as background instead.
					downloader.download(new Long[] { imageId }, tvshowDetail, 
							BitmapFactory.decodeResource(getResources(), R.drawable.nopic), getActivity(),true);
				}catch(OutOfMemoryError err){tvshowDetail.setBackgroundResource(R.drawable.nopic);}	
			}

			final TextView title = (TextView) layout.findViewById(R.id.detail_title);
			title.setTypeface(FontHandler.getTFBold());
			title.setText(show.getTitle());

			final TextView subtitle = (TextView) layout.findViewById(R.id.detail_subtitle);
			subtitle.setTypeface(FontHandler.getTFRoman());
			subtitle.setText(show.getSubTitle());

			final TextView description = (TextView) layout.findViewById(R.id.detail_description);
			description.setTypeface(FontHandler.getTFRoman());
			description.setText(show.getDescription());
			
			// An empty description is fetched by show id in the background, and the callback also
			// writes it through the facade.
			if("".equals(show.getDescription())){
					
				TVShowDescriptionAsyncTask task = new TVShowDescriptionAsyncTask(show.getId(), new TVShowDescriptionAsyncTask.TVShowDescriptionCallback() {
					
					@Override
					public void onDescription(String desc) {
						description.setText(desc);
						
						// store the loaded description with the show
						show.setDescription(desc);
						dataFacade.updateTVShow(show);
					}
				});
				
				task.execute();
			}

			showButtons();
		}
	}

	@Override
	public void close(){
		// Null until some instance has created its view.
		if(close != null){
			close.performClick();
		}
	}

	/**
	 * Adds minutes until start (within two hours) or minutes left while running; the play button
	 * shows while running and once ended. Example: 1500 s until start gives 25.
	 */
	private void updateTime() {

		if(getActivity() != null){

			// Hidden first, then shown again only in the running and ended branches.
			playButton.setVisibility(View.GONE);

			Calendar today = Calendar.getInstance();
			float untilStart = (show.getStart_utc() - today.getTimeInMillis()/1000);
			float timeRemaining = (show.getEnd_utc() - today.getTimeInMillis()/1000);

			String myTime = baseTitle; 

			// A start more than two hours ahead leaves only the base title, with the play button
			// hidden.
			if(untilStart > 0){
				if(untilStart <= SHOW_START_MAX_SECONDS){
					myTime += " • " + getString(R.string.time_to_show).replace("%@", (int)(untilStart/60f)+"");
				}
			}
			else if(timeRemaining > 0){
				// The cast truncates: 119 seconds remaining shows 1 minute.
				myTime += " • " + getString(R.string.time_remaining).replace("%@", (int)(timeRemaining/60f)+"");

				playButton.setVisibility(View.VISIBLE);
			}
			else {
				// an ended show is played as time-shift (see the play button's click)
				playButton.setVisibility(View.VISIBLE);
			}

			final TextView channel = (TextView) layout.findViewById(R.id.detail_channel);
			channel.setTypeface(FontHandler.getTFRoman());
			channel.setText(myTime);

			// Each run posts the next one; nothing cancels the posts, so the loop ends only when
			// the runnable finds the fragment invisible.
			updateHandler.postDelayed(updateRunner, 5 * 1000);
		}
	}

	private void showButtons() {
		countTxtView = (TextView) layout.findViewById(R.id.detail_like_text_count);
		countTxtView.setTypeface(FontHandler.getTFRoman());
		countBtnView = (ImageView) layout.findViewById(R.id.detail_like_button_count);
		TextView likeTxt = (TextView) layout.findViewById(R.id.detail_like_text);
		TextView favTxt = (TextView) layout.findViewById(R.id.detail_fav_text);

		// Zero or negative hides the count views with INVISIBLE, so the layout keeps their space.
		int likeCount = show.getLikeCountUpd();
		if (likeCount <= 0) {
			countTxtView.setVisibility(View.INVISIBLE);
			countBtnView.setVisibility(View.INVISIBLE);

		} else {
			countTxtView.setVisibility(View.VISIBLE);
			countBtnView.setVisibility(View.VISIBLE);
			countTxtView.setText("" + likeCount);
		}

		ImageView favButton = (ImageView) layout.findViewById(R.id.detail_fav_button);
		ImageView likeButton = (ImageView) layout.findViewById(R.id.detail_like_button);

		// The selected colour marks an active favourite or like.
		final int selCol = getResources().getColor(R.color.textColorSelected);
		final int unselCol = getResources().getColor(R.color.textColorPrimary);

		favButton.setBackgroundResource(show.getIsFavorit() ? R.drawable.fav_icon_active : R.drawable.fav_icon);
		favTxt.setTextColor(show.getIsFavorit() ? selCol : unselCol);
		likeButton.setBackgroundResource(show.getIsLiked() ? R.drawable.like_icon_active : R.drawable.like_icon);
		likeTxt.setTextColor(show.getIsLiked() ? selCol : unselCol);
	}

	@Override
	public void onDestroy() {
		// Unregisters only while still attached to an activity.
		if(getActivity() != null && br != null){
			getActivity().unregisterReceiver(br);
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The play button's result handler calls listener; a host that is not a
			// ChannelListener fails here, at attach time.
			this.listener = (ChannelListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChannelListener");
		}
	}
}
