/*
 * Feeds a ListView with a caller-supplied list of TV shows, each row showing start and end times,
 * the channel name when present, the title, an optional tip marker, a thumbnail and a highlighted
 * background for selected shows. setShows swaps the list and refreshes at once, while
 * setSelectedShows takes effect only on the next getView pass. Rows are recycled through a
 * ViewHolder in the row's tag, and each binding resets the thumbnail, shows a cached copy if any
 * and starts an async load whose callback checks the row still holds the same show id. Info clicks
 * and long clicks go to the OnShowInfoSelectedListener.
 */
package ch.sydelin.tvplus.adapter;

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

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TvShowListAdapter extends BaseAdapter implements View.OnLongClickListener  {
	
	/**
	 * Held by reference from setShows, so removeAll clears the caller's list as well.
	 */
	private List<TVShowInt> shows;
	
	private OnShowInfoSelectedListener showListener;
	/**
	 * Show id to resized thumbnail; destroy sets it to null and hideAllImages swaps in an empty
	 * map.
	 */
	private HashMap<Long, Bitmap> imageCache;
	private List<ViewHolder> viewHolders;
	/**
	 * Set once in the constructor; when false the tip marker stays hidden for every row.
	 */
	private boolean showTeleTipps;
	/**
	 * Rows whose show is in this set get the selected background; replacing the set does not
	 * refresh the list by itself.
	 */
	private Set<TVShowInt> selectedShows = new HashSet<TVShowInt>();
	private float dp;
	
	public TvShowListAdapter(OnShowInfoSelectedListener listener, boolean _showTeleTipps) {
		showListener = listener;
		showTeleTipps = _showTeleTipps;
		imageCache = new HashMap<Long, Bitmap>();
		viewHolders = new ArrayList<ViewHolder>();
	}
	
	public void setShows(List<TVShowInt> shows) {
		this.shows = shows;
		notifyDataSetChanged();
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
		if (convertView == null) {
			dp = Util.getDensity();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_tvshow_entry, null);
			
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
			// The adapter itself handles long clicks, finding the show through the position stored
			// in the holder.
			convertView.setOnLongClickListener(this);
			viewHolders.add(viewHolder);
		}
		

		
		final TVShowInt tvShow = shows.get(position);
		final ViewHolder vh = (ViewHolder) convertView.getTag();
		// Builds "<start> - <end>" from the readable times, then appends a bullet and the channel
		// display name when the show has a channel.
		String channelText = TextUtils.getReadableT(tvShow.getStart_utc()) + " - " + TextUtils.getReadableT(tvShow.getEnd_utc());
		
		ChannelInt channel = tvShow.getChannelInt();
		if (channel != null) {
			channelText = channelText + " \u2022 " + channel.getDisplayName();
		}
		
		vh.position = position;
		vh.title.setText(channelText);
		vh.description.setText(tvShow.getTitle());
		vh.showId = tvShow.getId();
		
		// reset image
		showListener.setImageBitmap(vh.image, null);
		
		// set teletipp
		if (tvShow.getTeleTipp() > 0 && showTeleTipps) {
			vh.tipp.setVisibility(View.VISIBLE);
		}
		else {
			vh.tipp.setVisibility(View.GONE);
		}
		
		// The position is kept in the button's tag and read back on click, so a recycled button
		// reports the row it currently shows.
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

		loadImage(tvShow, vh);
		
		// Both branches set the background, so a recycled row never keeps the highlight of the
		// show it showed before.
		if (selectedShows.contains(tvShow)) {
			vh.background.setBackgroundResource(R.drawable.fav_button_selected);
		}
		else {
			vh.background.setBackgroundResource(android.R.color.transparent);
		}
		
		return convertView;
	}

	private void loadImage(final TVShowInt tvShow, final ViewHolder vh) {
		LoadTvShowImageAsyncTask task = new LoadTvShowImageAsyncTask(tvShow.getId(), tvShow.getImageId(), false, new LoadTvShowImageAsyncTask.TvShowImageUpdated() {
			
			public void onTvShowImage(Long tvShowId, Bitmap image) {
				// Skip the result if the row was rebound while loading; a row bound to id 7 and
				// then to id 9 ignores the late image for 7.
				if (tvShowId.equals(vh.showId)) {
					if (image != null) {
						showListener.setImageBitmap(vh.image, image);
					}
					else {
						showListener.setImageBitmap(vh.image, null);
					}
					
					// The null check lets a callback that arrives after destroy still set the
					// image without caching it; only the first non-null image per id is stored.
					if (imageCache != null && !imageCache.containsKey(tvShowId) && image != null) {
						imageCache.put(tvShowId, BmpUtils.resize(image, 50, 37, dp));
					}
					
					vh.image.invalidate();
				}
			}
		});
		task.execute();			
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

	public boolean onLongClick(View v) {
		// vh.position is the last position bound to this row, so the long click reports the show
		// currently displayed.
		ViewHolder vh = (ViewHolder) v.getTag();
		TVShowInt show = shows.get(vh.position);
		showListener.onShowLongClickSelected(show);
		return true;
	}

	public void setSelectedShows(Set<TVShowInt> _selected) {
		this.selectedShows = _selected;
	}

	public void destroy() {
		imageCache = null;
	}

	public void hideAllImages() {
		// Drops cached thumbnails but keeps a usable map, so later getView calls show only freshly
		// loaded images.
		this.imageCache = new HashMap<Long, Bitmap>();
	}
}
