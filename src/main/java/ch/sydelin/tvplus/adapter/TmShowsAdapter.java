/*
 * Feeds a ListView with TV shows from an internal list, showing each row's start time, title, a
 * tip marker and a thumbnail. Callers fill the list with add, clear it with removeAll or
 * deleteAll, and must call setActivity before syncNotifyDataSetChanged, which posts the refresh to
 * the UI thread through that activity. getView recycles rows through a ViewHolder kept in the
 * row's tag, resets the thumbnail, shows any cached copy and then starts an async image load whose
 * callback updates the row only if it still shows the same show id. Info-button clicks and bitmap
 * drawing are handed to the OnShowInfoSelectedListener.
 */
package ch.sydelin.tvplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.model.OnShowInfoSelectedListener;
import ch.sydelin.tvplus.tasks.LoadTvShowImageAsyncTask;
import ch.sydelin.tvplus.utils.BmpUtils;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.TextUtils;
import ch.sydelin.tvplus.utils.Util;

import com.cylatra.model.dao.TVShowInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TmShowsAdapter extends BaseAdapter  {

	/**
	 * Starts empty and is only appended to or cleared, so the null checks in the count and lookup
	 * methods are never hit here.
	 */
	private List<TVShowInt> shows = new ArrayList<TVShowInt>();
	
	private OnShowInfoSelectedListener showListener;
	/**
	 * Keyed by show id; holds resized copies of loaded thumbnails so a recycled row can show a
	 * picture at once while the fresh load runs.
	 */
	private HashMap<Long, Bitmap> imageCache;
	private List<ViewHolder> viewHolders;
	private Activity act;
	/**
	 * Display density from Util, read each time a new row is inflated and passed to
	 * BmpUtils.resize when caching.
	 */
	private float dp;
	
	public TmShowsAdapter(OnShowInfoSelectedListener listener) {
		showListener = listener;
		imageCache = new HashMap<Long, Bitmap>();
		viewHolders = new ArrayList<ViewHolder>();
	}
	
	@Override
	public int getCount() {
		return shows == null ? 0 : shows.size();
	}

	@Override
	public Object getItem(int position) {
		return shows == null ? null : shows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return shows == null ? null : shows.get(position).getId();
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	public void removeAll() {
		if (this.shows != null) {
			this.shows.clear();
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a fresh row is inflated and wired up; a recycled convertView already carries its
		// ViewHolder in its tag.
		if (convertView == null) {
			dp = Util.getDensity();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_show, null);
			
			TextView title = (TextView) convertView.findViewById(R.id.tvshow_title);
			title.setTypeface(FontHandler.getTFRoman());
			
			TextView description = (TextView) convertView.findViewById(R.id.tvshow_description);
			description.setTypeface(FontHandler.getTFBold());			
			
			viewHolder = new ViewHolder();
			viewHolder.description = description;
			viewHolder.title = title;
			viewHolder.image = (ImageView) convertView.findViewById(R.id.tvshow_logo);
			viewHolder.tipp = (ImageView) convertView.findViewById(R.id.tipp_logo);
			viewHolder.infoButton = (ImageView) convertView.findViewById(R.id.tvshow_info_button);
			viewHolder.background = (ImageView) convertView.findViewById(R.id.background);
			
			convertView.setTag(viewHolder);
			viewHolders.add(viewHolder);
		}

		final TVShowInt tvShow = shows.get(position);
		final ViewHolder vh = (ViewHolder) convertView.getTag();
		String startText = TextUtils.getReadableT(tvShow.getStart_utc());
		
		vh.position = position;
		vh.title.setText(startText);
		vh.description.setText(tvShow.getTitle());
		vh.showId = tvShow.getId();
		
		// reset image
		showListener.setImageBitmap(vh.image, null);
		
		// set teletipp
		if (tvShow.getTeleTipp() > 0) {
			vh.tipp.setVisibility(View.VISIBLE);
		}
		else {
			vh.tipp.setVisibility(View.GONE);
		}		
		
		// The position goes into the button's tag and is read back on click, so a recycled button
		// reports the row it shows now, not the one it was created for.
		vh.infoButton.setTag(position);
		vh.infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				TVShowInt tvShow = shows.get(position);
				showListener.onShowInfoSelected(tvShow);
			}
		});
		
		if (imageCache.containsKey(tvShow.getId())) {
			showListener.setImageBitmap(vh.image, imageCache.get(tvShow.getId()));
		}		
		
		// The load runs even on a cache hit, so the cached copy is replaced by the loaded image
		// once the callback arrives.
		loadImage(tvShow, vh);
		
		return convertView;
	}
	
	private void loadImage(final TVShowInt tvShow, final ViewHolder vh) {
		LoadTvShowImageAsyncTask task = new LoadTvShowImageAsyncTask(tvShow.getId(), tvShow.getImageId(), false, new LoadTvShowImageAsyncTask.TvShowImageUpdated() {
			
			public void onTvShowImage(Long tvShowId, Bitmap image) {
				// The row may have been rebound to another show before the task finishes; for
				// example a row bound to id 7 and then to id 9 ignores the late image for 7.
				if (tvShowId.equals(vh.showId)) {
					if (image != null) {
						showListener.setImageBitmap(vh.image, image);
					}
					else {
						showListener.setImageBitmap(vh.image, null);
					}
					
					// Only the first image for an id is cached, and a null image never is.
					if (imageCache != null && !imageCache.containsKey(tvShowId) && image != null) {
						imageCache.put(tvShowId, BmpUtils.resize(image, 50, 37, dp));
					}
					
					vh.image.invalidate();
				}
			}
		});
		task.execute();			
	}
	
	public void add(TVShowInt show) {
		this.shows.add(show);
	}

	public void setActivity(Activity act) {
		this.act = act;
	}

	/**
	 * Needs setActivity to have been called first, since the refresh is posted through that
	 * activity.
	 */
	public void syncNotifyDataSetChanged() {
		act.runOnUiThread(new Runnable() {
			
			public void run() {
				TmShowsAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public void deleteAll() {
		if (this.shows != null) {
			this.shows.clear();
		}
	}	
	
	private class ViewHolder {
		protected TextView title;
		protected TextView description;
		protected ImageView image;
		protected ImageView tipp;
		protected Long showId;
		public ImageView infoButton;
		public int position;
		public ImageView background;
	}
}
