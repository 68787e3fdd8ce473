/*
 * Lists the user's favourite shows from the local data facade and lets the user multi-select shows
 * to remove. Each resume shows a spinner and loads the list 400 ms later; the first load,
 * successful or not, also starts server fetches of favourites and likes, and the favourites fetch
 * reloads the list when it finishes. A receiver registered on attach and unregistered on detach
 * reloads the list on favourite, like and show updates. Long clicks toggle selection and the
 * header delete button, and the right menu click removes the selected shows in the background. The
 * host must implement OnTvShowInfoListener.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.adapter.TvShowListAdapter;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.OnShowInfoSelectedListener;
import ch.sydelin.tvplus.model.OnTvShowInfoListener;
import ch.sydelin.tvplus.tasks.FavLikeAction;
import ch.sydelin.tvplus.tasks.GetShowsAsyncTask;
import ch.sydelin.tvplus.utils.BackgroundDialog;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.IntentAction;

import com.cylatra.model.dao.TVShowInt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesFragment extends AbstractTvShowListFramgent implements OnShowInfoSelectedListener {

	private TvShowListAdapter adapter;

	private OnTvShowInfoListener listener;

	private ListView listView;
	private TextView noFavsMsg;
	private ProgressBar progress;
	private View layout;

	/**
	 * Shows marked by long click; HashSet relies on TVShowInt's equals and hashCode to find them.
	 */
	private Set<TVShowInt> selectedShows = new HashSet<TVShowInt>();

	/** Whether the shows still have to be fetched from the server after the first local load. */
	private boolean doUpdate = true;

	/**
	 * Returns a FavoritesFragment typed as Fragment and hides the base class's static factory of
	 * the same signature.
	 */
	public static Fragment newInstance(){
		return newFavoritesFragment();
	}
	
	/**
	 * New instance.
	 *
	 * @return the favoriten fragment
	 */
	public static FavoritesFragment newFavoritesFragment() {
		return new FavoritesFragment();
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		layout = inflater.inflate(R.layout.fragment_favoriten_list, container, false);
		progress = (ProgressBar) layout.findViewById(R.id.progressBar);
		listView = (ListView) layout.findViewById(android.R.id.list);
		noFavsMsg = (TextView) layout.findViewById(R.id.noFavsMessage);
		noFavsMsg.setTypeface(FontHandler.getTFBold());
		// Passes this fragment, which implements OnShowInfoSelectedListener, to the adapter.
		adapter = new TvShowListAdapter(this, false);
		listView.setAdapter(adapter);

		return layout;

	}

	@Override
	public void onResume() {
		super.onResume();
		progress.setVisibility(View.VISIBLE);
		// The delayed load still runs if the fragment is paused in the meantime; loadData checks
		// for an activity.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				loadData();
			}
		}, 400);
	}

	@Override
	public void onDetach() {
		listView.setVisibility(View.GONE);
		noFavsMsg.setVisibility(View.GONE);
		// Clears the button title shared through the header; the receiver removed next was
		// registered in onAttach.
		headerListener.showTitleOnButton(false, null);
		getActivity().unregisterReceiver(updateReceiver);

		if (adapter != null) {
			adapter.destroy();
			// Nulled so updateData skips it afterwards.
			adapter = null;
		}

		super.onDetach();
	}

	protected void update() {
		// Only the favourites fetch reloads the list; the likes fetch runs with no callback.
		new GetShowsAsyncTask(FavLikeAction.FAVOURITES, new GetShowsAsyncTask.GetShowsCallback() {

			@Override
			public void onResult() {
				loadData();
			}
		}).execute();

		new GetShowsAsyncTask(FavLikeAction.LIKES, null).execute();
	}

	protected void loadData() {

		if (getActivity() != null) {
			new BackgroundDialog<List<TVShowInt>>(getActivity(), true) {

				@Override
				protected List<TVShowInt> loadInBackground() throws Exception {
					return DataFacade.getInstance().getFavoriteShows();
				}

				@Override
				protected void onResult(final List<TVShowInt> result) {

					// An empty result hides the list and shows the message, leaving the adapter's
					// old rows untouched.
					if (result.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						noFavsMsg.setVisibility(View.GONE);
						updateData(result);
					} else {
						listView.setVisibility(View.GONE);
						noFavsMsg.setVisibility(View.VISIBLE);
					}
					// Cleared before update(), so the reload from the fetch callback does not
					// start another fetch.
					if (doUpdate) {
						doUpdate = false;
						update();
					}
					progress.setVisibility(View.GONE);
				}

				@Override
				protected void onError(Exception error) {
					progress.setVisibility(View.GONE);
					// A failed local load still triggers the one server fetch.
					if (doUpdate) {
						doUpdate = false;
						update();
					}
				}
			};
		}
	}

	private void updateData(List<TVShowInt> favs) {

		if (adapter != null) {
			adapter.setShows(favs);
		}
	}

	@Override
	public void onShowInfoSelected(final TVShowInt tvShow) {
		// Without a host listener the tap is ignored.
		if (listener != null) {
			adapter.hideAllImages();
			listener.onTvShowInfoSelected(tvShow.getId());
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			listener = (OnTvShowInfoListener) activity;

			final IntentFilter filter = new IntentFilter();
			filter.addAction(IntentAction.FAVS_UPDATED.name());
			filter.addAction(IntentAction.LIKES_UPDATED.name());
			filter.addAction(IntentAction.TV_SHOW_UPDATED.name());
			getActivity().registerReceiver(updateReceiver, filter);
			
			// Favourites icon at 50 by 30 with the title; the delete icon becomes the button logo,
			// kept hidden until a show is selected.
			setHeaderValues(false, false, null,R.drawable.menue_fav_icon, 50, 30,getString(R.string.menu_favourites));
			headerListener.setButtonLogo(BitmapFactory.decodeResource(getResources(), R.drawable.delete_icon));
			hideHeaderButton();
			
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTvShowInfoListener");
		}
	}

	/** Reloads the list when favourites, likes or a show change. */
	protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	@Override
	public void onShowLongClickSelected(TVShowInt tvShow) {
		// A second long click on the same show deselects it.
		if (selectedShows.contains(tvShow)) {
			selectedShows.remove(tvShow);
		} else {
			selectedShows.add(tvShow);
		}

		// The delete button shows exactly while the selection is non-empty.
		if (selectedShows.size() > 0) {
			showHeaderButton();
		} else {
			hideHeaderButton();
		}
		adapter.setSelectedShows(selectedShows);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRightMenuClick() {	
		super.onRightMenuClick();
		// Copies the selected shows to a list, removes them from favourites in the background,
		// then clears the selection and reloads the list. A failure keeps the selection and its
		// delete button and says so.
		new BackgroundDialog<Void>(getActivity(), true) {
			@Override
			protected Void loadInBackground() throws Exception {
				// Copies the current selection into a List for the facade.
				final List<TVShowInt> shows = new ArrayList<TVShowInt>();
				for (TVShowInt show : selectedShows) {
					shows.add(show);
				}
				DataFacade.getInstance().removeFavoriteShows(shows);
				return null;
			}

			@Override
			protected void onResult(final Void result) {
				selectedShows.clear();
				loadData();
			}

			@Override
			protected void onError(Exception error) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
					showHeaderButton();
				}
			}
		};
		// Hidden at once while removing; onError shows it again.
		hideHeaderButton();
	}

	@Override
	public void setImageBitmap(final ImageView iv, final Bitmap bmp) {
		// Posted to the UI thread so the view is set there whichever thread calls; skipped once
		// detached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iv.setImageBitmap(bmp);
				}
			});
		}
	}
}
