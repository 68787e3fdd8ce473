package ch.sydelin.tvplus.ui.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with a pull-to-refresh header and a pull-or-fling-to-load-more footer. Both are added
 * in init.
 */
public class PullToUpdateListView extends ListView implements AbsListView.OnScrollListener {

	private PullToUpdateListViewListener listViewListener;

	/**
	 * -1 means no touch baseline. It is reset after UP or CANCEL and when refresh ends.
	 */
	private float prevY = -1;
	/**
	 * Where the pull of the header (footer) starts: they follow the finger until the list shows its
	 * first (last) row.
	 */
	private float topY, bottomY;
	private boolean scrollAndRelease = false;
	private boolean releaseToRefresh = false;

	private HeaderView headerView;
	private FooterView footerView;

	private boolean refreshEnabled = false;
	private boolean loadMoreEnabled = false;

	/**
	 * Defaults only. init replaces both.
	 */
	private int REFRESH_THRESHOLD = 130;
	private int LOADMORE_THRESHOLD = 100;

	private final double PULL_FRICTION_FACTOR = 0.5;// multiplier applied to the
													// finger movement: '1'
													// means no friction, '0'
													// means no movement
	private final int SCROLLING_THRESHOLD = 50, ANIM_STEP_SIZE = 15;

	public PullToUpdateListView(Context context) {
		super(context);
		init(context);
	}

	public PullToUpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// AbsListView holds a single scroll listener. A later setOnScrollListener call replaces
		// this one and disables fling-to-load-more.
		super.setOnScrollListener(this);

		headerView = new HeaderView(context);
		footerView = new FooterView(context);
		super.addHeaderView(headerView);
		super.addFooterView(footerView);
		footerView.setState(FooterView.STATE_NORMAL);
		headerView.setState(HeaderView.STATE_NORMAL);

		// The step animations below ignore interpolatedTime. Each frame removes a fixed step and
		// stops itself with clearAnimation.
		headerShrink.setDuration(50);
		headerShrink.setFillAfter(true);

		headerHide.setDuration(50);
		headerHide.setFillAfter(true);

		footerShrink.setDuration(50);
		footerShrink.setFillAfter(true);

		// Read before these views are measured, so the static defaults or a previous instance's
		// measurements apply. With the defaults this gives 140 and 200.
		REFRESH_THRESHOLD = HeaderView.NORMAL_HEIGHT * 2;
		LOADMORE_THRESHOLD = FooterView.NORMAL_HEIGHT * 2;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// make sure we can click on the footer view
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		super.setAdapter(adapter);
	}

	/**
	 * Register the listener for refresh and loadMore related callback
	 * methods
	 * 
	 * @param listener
	 *            - object which implements PullToUpdateListViewListener
	 * @see PullToUpdateListViewListener
	 */
	public void setPullToUpdateListViewListener(PullToUpdateListViewListener listener) {
		this.listViewListener = listener;
	}

	public void setLastUpdatedTime(String time) {
		headerView.setLastUpdatedTime(time);
	}

	public void setRefreshEnabled(boolean enable) {
		this.refreshEnabled = enable;
		if (refreshEnabled) {
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
	}

	public void setLoadMoreEnabled(boolean enable) {
		this.loadMoreEnabled = enable;
		if (loadMoreEnabled) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		/*
		 * If the list was flung upwards and has now scrolled to its end, a
		 * loadMore event is started.
		 */
		if (loadMoreEnabled && scrollAndRelease && totalItemCount > visibleItemCount
				&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
			scrollAndRelease = false;
			startLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Overrides ListView's default 'onTouchEvent' method to provide
	 * 'pullToRefresh' at the top and 'pullToLoadMore' at the bottom of the
	 * ListView
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// if the user has kept his finger down for sometime.. it won't
		// register a 'MotionEvent.ACTION_down' event.. and if then he
		// starts pulling.. we're sure of his intentions!
		if (prevY == -1)
			prevY = topY = bottomY = ev.getRawY();

		float deltaY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scrollAndRelease = false;
			prevY = topY = bottomY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollAndRelease = false;

			// Skipped while refreshing, so a release cannot hide the header mid-refresh.
			if (refreshEnabled && headerView.getState() != HeaderView.STATE_REFRESHING) {
				// pull to refresh
				if (getFirstVisiblePosition() == 0) {
					// Past the threshold, the header shrinks to its content height and stays
					// visible during refresh. Otherwise it hides fully.
					if (headerView.getVisibleHeight() > REFRESH_THRESHOLD) {
						headerView.startAnimation(headerShrink);
						startRefresh();
					} else {
						headerView.startAnimation(headerHide);
					}
				} else {
					headerView.startAnimation(headerHide);
				}
			}
			if (loadMoreEnabled) {
				// pull to view more
				if (footerView.getVisibleHeight() > LOADMORE_THRESHOLD) {
					startLoadMore();
				} else if (prevY - ev.getRawY() > SCROLLING_THRESHOLD) {
					scrollAndRelease = true;
				}
				footerView.startAnimation(footerShrink);
			}

			// Forces the next event to take a fresh baseline.
			prevY = -1;
			break;

		case MotionEvent.ACTION_MOVE:
			if (getFirstVisiblePosition() > 0)
				topY = ev.getRawY();
			if (getLastVisiblePosition() < getCount() - 1)
				bottomY = ev.getRawY();
			// Half the total travel since the list reached its top, not since the last event. A
			// 300 px drag down from there gives 150.
			deltaY = (float) ((ev.getRawY() - topY) * PULL_FRICTION_FACTOR);
			if (refreshEnabled && headerView.getState() != HeaderView.STATE_REFRESHING) {
				// move the header view
				headerView.setVisibleHeight((int) deltaY);
				// check if we've pulled the 'refresh' view far enough & update
				// the headerView state
				if (headerView.getVisibleHeight() > REFRESH_THRESHOLD) {
					headerView.setState(HeaderView.STATE_PULLING);
					// make sure the header arrow is facing up
					if (!releaseToRefresh) {
						headerView.showArrowAnimation(false);
						releaseToRefresh = true;
					}

				} else {
					headerView.setState(HeaderView.STATE_NORMAL);
					// make sure the header arrow is facing down
					if (releaseToRefresh) {
						headerView.showArrowAnimation(true);
						releaseToRefresh = false;
					}
				}
			}
			if (loadMoreEnabled) {
				// move the footerView
				footerView.setVisibleHeight(FooterView.NORMAL_HEIGHT - (int) ((ev.getRawY() - bottomY) * PULL_FRICTION_FACTOR));
				// check if we've pulled the 'load more' view far enough &
				// update the footerView state
				if (footerView.getVisibleHeight() > LOADMORE_THRESHOLD) {
					footerView.setState(FooterView.STATE_PULLING);
				} else {
					footerView.setState(FooterView.STATE_NORMAL);
				}
			}
			break;
		}
		// Always forwarded, so normal list scrolling continues alongside the pull handling.
		return super.onTouchEvent(ev);
	}

	/** Start 'loading' more items */
	private void startLoadMore() {
		// Even without a listener, the footer enters LOADING. Further requests are ignored until
		// stopLoadMore or onLoadMoreCompleted.
		if (footerView.getState() != FooterView.STATE_LOADING) {
			footerView.setState(FooterView.STATE_LOADING);
			if (listViewListener != null) {
				footerView.showProgressBar();
				listViewListener.onLoadMore();
			}
		}
	}

	/** Start 'loading' to complete refresh */
	private void startRefresh() {
		// Even without a listener, the header enters REFRESHING and ignores pulls until
		// stopRefresh or onRefreshCompleted.
		if (headerView.getState() != HeaderView.STATE_REFRESHING) {
			headerView.setState(HeaderView.STATE_REFRESHING);
			if (listViewListener != null) {
				headerView.hideHeaderArrow();
				headerView.showProgressBar();
				headerView.invalidate();
				listViewListener.onRefresh();
			}
		}
	}

	/** Stop 'loading' on loadMore view */
	public void stopLoadMore() {
		this.scrollAndRelease = false;
		footerView.hideProgressBar();
		footerView.setState(FooterView.STATE_NORMAL);
	}

	/** Stop 'loading' on header view */
	public void stopRefresh() {
		this.prevY = -1;
		this.releaseToRefresh = false;
		headerView.hideProgressBar();
		headerView.showHeaderArrow();
		headerView.setState(HeaderView.STATE_NORMAL);
		headerView.startAnimation(headerHide);
	}

	/**
	 * A method the user can call when loadMore completes
	 */
	public void onLoadMoreCompleted() {
		this.scrollAndRelease = false;
		// stop loadMore
		footerView.hideProgressBar();
		footerView.setState(FooterView.STATE_NORMAL);
	}

	/**
	 * A method the user can call when refresh completes
	 */
	public void onRefreshCompleted() {
		this.prevY = -1;
		this.releaseToRefresh = false;
		// stop refresh
		headerView.hideProgressBar();
		headerView.showHeaderArrow();
		headerView.setState(HeaderView.STATE_NORMAL);
		headerView.startAnimation(headerHide);
	}

	/**
	 * Interface definition for a callback to be invoked when a list view scrolls or is
	 * scrolled to the end
	 */
	public interface PullToUpdateListViewListener {

		/**
		 * Called when the list view has been 'pulled' to load new items (user has finished
		 * pulling at bottom of the list)
		 * <p>
		 * <b>Note:</b><i> Once finished, call onLoadMoreCompleted()</i>
		 * 
		 */
		public void onLoadMore();

		/**
		 * Called when the list is specified to refresh (user has finished pulling at top
		 * of the list)
		 * <p>
		 * <b>Note:</b><i> Once finished, call onRefreshCompleted()</i>
		 * 
		 */
		public void onRefresh();
	}

	// Hide refresh_header view partially
	private Animation headerShrink = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// Shrinks 15 px per frame. Once within one step of the content height, it snaps there
			// and stops.
			if (headerView.getVisibleHeight() - ANIM_STEP_SIZE <= HeaderView.NORMAL_HEIGHT) {
				headerView.setVisibleHeight(HeaderView.NORMAL_HEIGHT);
				headerView.clearAnimation();
			} else {
				headerView.setVisibleHeight(headerView.getVisibleHeight() - ANIM_STEP_SIZE);
			}
		}
	};

	// Hide refresh_header view completely
	private Animation headerHide = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			if (headerView.getVisibleHeight() - ANIM_STEP_SIZE <= 0) {
				headerView.setVisibleHeight(0);
				headerView.clearAnimation();
			} else {
				// Steps by 7 px (15 / 2 in integers), but snaps to 0 once within 15 px.
				headerView.setVisibleHeight(headerView.getVisibleHeight() - (ANIM_STEP_SIZE / 2));
			}
		}
	};

	// Hide loadmore view partially
	private Animation footerShrink = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			if (footerView.getVisibleHeight() - ANIM_STEP_SIZE <= FooterView.NORMAL_HEIGHT) {
				footerView.setVisibleHeight(FooterView.NORMAL_HEIGHT);
				footerView.clearAnimation();
			} else {
				// Shrinks 15 px per frame toward the content height. setVisibleHeight clamps
				// anything below it.
				footerView.setVisibleHeight(footerView.getVisibleHeight() - ANIM_STEP_SIZE);
			}
			// refresh the view
			footerView.invalidate();
		}
	};

}
