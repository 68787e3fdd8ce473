/*
 * Builds the right slide-out menu that lists streams in a pull-to-refresh list and lets the user
 * narrow them by language, sort order and search text. Every user choice goes through
 * loadChannels, which saves the language flags and sort id in PrefsHandler, shows an optional
 * loading dialog and starts a StreamsGetTask; the one shared StreamsFetchedListener fills
 * FeedAdapter only for the newest task. langChoice, order and searchTxt hold the current query
 * between calls. The view must be created in onCreateView before the click, animation and filter
 * helpers run, and onAttach supplies the ChannelListener and keyboard manager. A Handler redraws
 * the list and reloads viewing stats on fixed intervals between onStart and onStop.
 */
package ch.sydelin.tvplus.ui.slideoutmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.adapter.FeedAdapter;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.ChannelListener;
import ch.sydelin.tvplus.model.OnShowInfoSelectedListener;
import ch.sydelin.tvplus.model.StreamsFetchedListener;
import ch.sydelin.tvplus.tasks.GetMostWatchedStat;
import ch.sydelin.tvplus.tasks.StreamsGetTask;
import ch.sydelin.tvplus.tasks.StreamsGetTask.LANG;
import ch.sydelin.tvplus.tasks.StreamsGetTask.ORDER;
import ch.sydelin.tvplus.ui.refreshlistview.PullToUpdateListView;
import ch.sydelin.tvplus.ui.refreshlistview.PullToUpdateListView.PullToUpdateListViewListener;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.Util;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class RightMenuFragment extends Fragment implements PullToUpdateListViewListener, OnItemClickListener, Expandable {

	/**
	 * Widths of the filter and sort header buttons in dp; onCreateView multiplies them by the
	 * screen density to get pixels.
	 */
	private static final int LEFT_BUTTON_WIDTH = 140;
	private static final int RIGHT_BUTTON_WIDTH = 140;
	/**
	 * Combined header width in dp (140 + 140 = 280), used as the expanded width of the button
	 * strip in the search-field animations.
	 */
	private static int BUTTONS_WIDTH = LEFT_BUTTON_WIDTH + RIGHT_BUTTON_WIDTH;

	/** the stats refresh interval */
	private static final long STATS_REF_INT = 60000;
	/** the listview refresh interval */
	private static final long SCREEN_REF_INT = 10000; // 10 s

	/**
	 * Languages currently picked in the filter panel; selectLang toggles members, and loadChannels
	 * turns the set into the task's language array.
	 */
	private final Set<LANG> langChoice;
	private RelativeLayout relativeLayout;
	private ListView list;
	private FeedAdapter adapter;
	private EditText searchField;
	private View frenchBg;
	private View italianBg;
	private View otherBg;
	private View englishBg;
	private View germanBg;
	private TextView frenchText;
	private TextView italianText;
	private TextView englishText;
	private TextView germanText;
	private TextView otherText;
	private CheckBox frenchProv;
	private CheckBox germanProv;
	private CheckBox otherProv;
	private CheckBox englishProv;
	private CheckBox italianProv;
	private ImageView arrow;
	private TableLayout sortView;
	private ScrollView filterView;
	private Button myOrder;
	private Button mostLikedOrder;
	private Button normalOrder;
	private Button mostWatchedOrder;

	private ChannelListener mListener;
	private ProgressDialog dialog;
	/**
	 * Current sort order, NORMAL until a sort button or loadChannels changes it.
	 */
	private ORDER order;
	/**
	 * Last text submitted from the search field; null until the first search, so a sort or filter
	 * change keeps the last search applied.
	 */
	private String searchTxt;
	/**
	 * Hash code of the newest StreamsGetTask; 0 before any load, so no result matches it until
	 * loadChannels runs.
	 */
	private int currentTaskHashCode;
	/**
	 * True once a load has been started and not failed; onRefresh uses it to choose between a
	 * plain redraw and a fresh fetch.
	 */
	private boolean hasInitialFetch;
	/**
	 * One listener shared by every StreamsGetTask; results are told apart by the task hash passed
	 * back with them.
	 */
	private final StreamsFetchedListener listener = new StreamsFetchedListener() {
		@Override
		public synchronized void onStreamsFetched(List<StreamInt> streams, int taskHashCode) {
			// needed because there is only one Listener for all AsyncTasks, therefore this checks
			// if this is the most recent task and thus has user focus
			if (currentTaskHashCode == taskHashCode) {
				// The list is replaced, not merged: all old rows are removed before the new
				// streams are added and the adapter is notified once.
				adapter.deleteAll();
				for (StreamInt stream : streams) {
					adapter.add(stream);
				}
				adapter.syncNotifyDataSetChanged();
				closeLoadingDialog();
			}
		}

		@Override
		public void onFailed() {
			// Clearing the flag makes the next onRefresh fetch again from the stored preferences
			// instead of only redrawing. Unlike onStreamsFetched, this does not check which task
			// failed.
			hasInitialFetch = false;
			closeLoadingDialog();
		}
	};

	/** the dp value of the screen (to handle different screen densities) **/
	private float dp = 1;

	/** input manager for keyboard hide */
	private InputMethodManager inputMethodManager;

	private PrefsHandler prefsHdlr;

	/** Runs the screen and stats refreshes; onStop removes them, onStart posts them again. */
	private final Handler refreshHandler = new Handler();

	/**
	 * Sets the default query state (NORMAL order, no search, no task) and builds the adapter,
	 * whose show-info callback forwards the show id to the attached ChannelListener if there is
	 * one.
	 */
	public RightMenuFragment() {
		order = ORDER.NORMAL;
		searchTxt = null;
		currentTaskHashCode = 0;
		hasInitialFetch = false;
		adapter = new FeedAdapter(new OnShowInfoSelectedListener() {

			@Override
			public void setImageBitmap(ImageView iv, Bitmap b) {
			}

			@Override
			public void onShowInfoSelected(TVShowInt mTvShow) {
				if (mListener != null) {
					mListener.onTvShowInfoSelected(mTvShow.getId());
				}
			}

			@Override
			public void onShowLongClickSelected(TVShowInt mTvShow) {
			}
		});
		langChoice = new HashSet<LANG>();
		prefsHdlr = PrefsHandler.getInstance();
		// The first stats load starts at construction, before the fragment is attached; later
		// loads come from startStatsRefresh.
		refreshStats();
	}

	/**
	 * Passes the hosting activity to the adapter.
	 */
	public void setActivity(Activity act) {
		adapter.setActivity(act);
	}

	/**
	 * Closes the keyboard and the filter and sort drop-downs; the null checks let it run before
	 * onCreateView has looked up those views.
	 */
	public void hideUiComponents() {
		hideKeyboard();
		if ((arrow != null) && (filterView != null) && (sortView != null)) {
			arrow.setVisibility(View.GONE);
			filterView.setVisibility(View.GONE);
			sortView.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets all four sort buttons to their unselected look; resActive is 0 here because it is
	 * ignored when selected is false.
	 */
	private void unselectBtns() {
		setSelectedBtn(normalOrder, false, 0, R.drawable.selector_normal);
		setSelectedBtn(myOrder, false, 0, R.drawable.selector_my);
		setSelectedBtn(mostLikedOrder, false, 0, R.drawable.selector_most_liked);
		setSelectedBtn(mostWatchedOrder, false, 0, R.drawable.selector_most_watched);
	}

	/**
	 * @param btn
	 *            button to change selected state
	 * @param selected
	 *            true if selected
	 * @param resActive
	 *            resource of the drawable if selected = true
	 * @param res
	 *            resource of the drawable if selected = false
	 */
	private void setSelectedBtn(Button btn, boolean selected, int resActive, int res) {
		// A selected button gets a fixed highlight color, an unselected one gets a state list so
		// it still reacts to presses.
		if (selected) {
			btn.setTextColor(getResources().getColor(R.color.textColorSelected));
		} else {
			btn.setTextColor(getResources().getColorStateList(R.drawable.btn_state_list));
		}
		// The chosen drawable is placed to the left of the text with its own size; 0 in the other
		// slots means no drawable there.
		btn.setCompoundDrawablesWithIntrinsicBounds(selected ? resActive : res, 0, 0, 0);
	}

	/**
	 * @param checkbox
	 *            checkbox to change selected state
	 * @param text
	 *            text to change selected state
	 * @param selected
	 *            true if selected
	 */
	private void setSelectedCheckbox(CheckBox checkbox, TextView text, boolean selected) {
		// Sets the checked state explicitly rather than toggling, so it always matches the value
		// computed from langChoice.
		checkbox.setChecked(selected);
		int colorRes = selected ? R.color.textColorSelected : R.color.textColorPrimary;
		text.setTextColor(getResources().getColor(colorRes));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the menu layout and wires the search field, drop-downs, list and header
		// buttons; every view field used by later handlers is set here.
		relativeLayout = (RelativeLayout) inflater.inflate(R.layout.rightmenu, container, false);

		// Density factor that turns the dp constants into pixels, e.g. 140 dp at density 2 becomes
		// 280 px.
		dp = Util.getDensity();
		searchField = (EditText) relativeLayout.findViewById(R.id.searchField);
		searchField.setTypeface(FontHandler.getTFRoman());
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				changeSearchField(hasFocus);
			}

		});

		searchField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public synchronized boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action runs a query and closes the keyboard;
				// returning false for other actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});

		arrow = (ImageView) relativeLayout.findViewById(R.id.arrow);

		initFilterView();
		initSortView();

		// The layout's list is cast to PullToUpdateListView so pull gestures call onRefresh and
		// onLoadMore on this fragment.
		list = (ListView) relativeLayout.findViewById(android.R.id.list);
		((PullToUpdateListView) list).setPullToUpdateListViewListener(this);
		((PullToUpdateListView) list).setRefreshEnabled(true);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);

		RelativeLayout filter = (RelativeLayout) relativeLayout.findViewById(R.id.filter);
		filter.setOnClickListener(filterOnClickListener);

		RelativeLayout sort = (RelativeLayout) relativeLayout.findViewById(R.id.sort);
		sort.setOnClickListener(sortOnClickListener);

		RelativeLayout close = (RelativeLayout) relativeLayout.findViewById(R.id.search_button_layout);
		close.setOnClickListener(closeOnClickListener);

		// Recomputes the static total each time the view is built, before the widths below are set
		// from the same constants.
		BUTTONS_WIDTH = LEFT_BUTTON_WIDTH + RIGHT_BUTTON_WIDTH;

		// Header buttons get their full widths in pixels; changeSearchField shrinks and restores
		// these same layout params.
		filter.getLayoutParams().width = (int) (dp * LEFT_BUTTON_WIDTH);
		sort.getLayoutParams().width = (int) (dp * RIGHT_BUTTON_WIDTH);

		return relativeLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeLoadingDialog();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		closeLoadingDialog();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing every pending callback stops both the screen and stats refresh loops; onStart
		// posts them again.
		refreshHandler.removeCallbacksAndMessages(null);
		closeLoadingDialog();
	}

	/**
	 * Stores the typed text as the current search and reloads with the current languages and
	 * order, showing the loading dialog.
	 */
	private void search() {
		String text = searchField.getText().toString();
		this.searchTxt = text;
		loadChannels(langChoice, order, searchTxt, true);
	}

	/**
	 * Animates the header when the search field gains or loses focus: gaining focus shrinks the
	 * filter and sort buttons and shows the close button, losing focus grows them back and
	 * restores their labels. Both animations run for 200 ms on the button strip.
	 */
	protected void changeSearchField(boolean hasFocus) {
		final RelativeLayout buttons = (RelativeLayout) relativeLayout.findViewById(R.id.dropdown_buttons);
		final RelativeLayout close = (RelativeLayout) relativeLayout.findViewById(R.id.search_button_layout);
		final RelativeLayout filter = (RelativeLayout) relativeLayout.findViewById(R.id.filter);
		final RelativeLayout sort = (RelativeLayout) relativeLayout.findViewById(R.id.sort);

		// The full widths the animations start from or return to.
		final int startLeftWidth = (int) (LEFT_BUTTON_WIDTH * dp);
		final int startRightWidth = (int) (RIGHT_BUTTON_WIDTH * dp);

		if (hasFocus) {
			searchField.setBackgroundResource(R.drawable.filterfield_active);
			searchField.setTextColor(Color.BLACK);
			// Header buttons stop reacting while the field is active; the end listener repeats
			// this, and only the blur animation enables them again.
			sort.setClickable(false);
			filter.setClickable(false);
			hideUiComponents();
			showHideButtons(false);

			Animation sa = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Width shrinks linearly from the full strip width to 80 dp as
					// interpolatedTime goes 0 to 1. With dp = 2 at time 0.5: 160 + (560 - 160) *
					// 0.5 = 360 px for the strip, and 60 + (280 - 60) * 0.5 = 170 px for the
					// filter button.
					buttons.getLayoutParams().width = (int) (80 * dp + ((BUTTONS_WIDTH * dp) - (80 * dp))
							* (1 - interpolatedTime));
					filter.getLayoutParams().width = (int) (30 * dp + (startLeftWidth - 30 * dp) * (1 - interpolatedTime));
					sort.getLayoutParams().width = (int) (30 * dp + (startRightWidth - 30 * dp) * (1 - interpolatedTime));

					searchField.requestLayout();
					filter.requestLayout();
					sort.requestLayout();
					buttons.requestLayout();
				}
			};

			sa.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The close button appears only after the shrink finishes, so it does not
					// overlap the buttons while they are still wide.
					close.setVisibility(View.VISIBLE);
					sort.setClickable(false);
					filter.setClickable(false);
				}
			});

			sa.setDuration(200);
			buttons.startAnimation(sa);
		} else {
			Resources res = getResources();
			searchField.setTextColor(res.getColor(R.color.search_hint_inactive));
			// The close button is hidden at once, before the buttons start growing, and again at
			// the end.
			close.setVisibility(View.GONE);

			Animation sa = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Same formula as the shrink but driven by interpolatedTime itself, so widths
					// grow from 80 dp and 30 dp back to the full widths.
					buttons.getLayoutParams().width = (int) (80 * dp + ((BUTTONS_WIDTH * dp) - (80 * dp))
							* interpolatedTime);
					filter.getLayoutParams().width = (int) (30 * dp + (startLeftWidth - 30 * dp) * interpolatedTime);
					sort.getLayoutParams().width = (int) (30 * dp + (startRightWidth - 30 * dp) * interpolatedTime);
					searchField.requestLayout();
					buttons.requestLayout();
					filter.requestLayout();
					sort.requestLayout();
				}

			};

			sa.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Labels and backgrounds return only when the buttons are full width, and only
					// then can they be clicked again.
					showHideButtons(true);
					close.setVisibility(View.GONE);
					sort.setClickable(true);
					filter.setClickable(true);
				}
			});

			sa.setDuration(200);
			buttons.startAnimation(sa);
		}
	}

	/**
	 * Shows or hides the header labels, their backgrounds and the separator together; the views
	 * are looked up again on each call and the labels get the bold typeface.
	 */
	private void showHideButtons(boolean visible) {
		View seperator = relativeLayout.findViewById(R.id.filter_seperator);

		TextView sort_text = (TextView) relativeLayout.findViewById(R.id.sort_txt);
		View sort_bg = relativeLayout.findViewById(R.id.sort_bg);
		sort_text.setTypeface(FontHandler.getTFBold());

		TextView filter_text = (TextView) relativeLayout.findViewById(R.id.filter_txt);
		View filter_bg = relativeLayout.findViewById(R.id.filter_bg);
		filter_text.setTypeface(FontHandler.getTFBold());

		filter_text.setVisibility(visible ? View.VISIBLE : View.GONE);
		seperator.setVisibility(visible ? View.VISIBLE : View.GONE);
		sort_text.setVisibility(visible ? View.VISIBLE : View.GONE);
		sort_bg.setVisibility(visible ? View.VISIBLE : View.GONE);

		filter_bg.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void initSortView() {
		this.sortView = (TableLayout) relativeLayout.findViewById(R.id.epg_sort);

		this.sortView.setOnClickListener(null);
		// One listener instance serves all four sort buttons and tells them apart by the clicked
		// view.
		SortCheckedListener sortCheckedListener = new SortCheckedListener();

		this.normalOrder = (Button) this.sortView.findViewById(R.id.normal_order);
		this.normalOrder.setTypeface(FontHandler.getTFBold());
		this.normalOrder.setOnClickListener(sortCheckedListener);

		this.myOrder = (Button) this.sortView.findViewById(R.id.my_order);
		this.myOrder.setTypeface(FontHandler.getTFBold());
		this.myOrder.setOnClickListener(sortCheckedListener);
		this.mostLikedOrder = (Button) this.sortView.findViewById(R.id.most_liked);
		this.mostLikedOrder.setTypeface(FontHandler.getTFBold());
		this.mostLikedOrder.setOnClickListener(sortCheckedListener);

		this.mostWatchedOrder = (Button) this.sortView.findViewById(R.id.most_watched);
		this.mostWatchedOrder.setTypeface(FontHandler.getTFBold());
		this.mostWatchedOrder.setOnClickListener(sortCheckedListener);

	}

	private void initFilterView() {
		this.filterView = (ScrollView) relativeLayout.findViewById(R.id.epg_filter);

		this.filterView.setOnClickListener(null);

		// One listener serves both the row layouts and their checkboxes, so tapping either part of
		// a row toggles that language.
		FilterCheckedListener listener = new FilterCheckedListener();
		RelativeLayout row;

		row = initRowLayout(R.id.german_providers_row, listener, LANG.DE);
		this.germanProv = (CheckBox) row.findViewById(R.id.german_providers);
		this.germanProv.setTypeface(FontHandler.getTFBold());
		this.germanProv.setOnClickListener(listener);
		// The LANG tag is what FilterCheckedListener reads to know which language was tapped.
		this.germanProv.setTag(LANG.DE);

		this.germanBg = row.findViewById(R.id.german_bg);
		this.germanText = (TextView) row.findViewById(R.id.german_providers_text);
		this.germanText.setTypeface(FontHandler.getTFBold());

		row = initRowLayout(R.id.french_providers_row, listener, LANG.FR);
		this.frenchProv = (CheckBox) row.findViewById(R.id.french_providers);
		this.frenchProv.setTypeface(FontHandler.getTFRoman());
		this.frenchProv.setOnClickListener(listener);
		this.frenchProv.setTag(LANG.FR);

		this.frenchBg = row.findViewById(R.id.french_bg);
		this.frenchText = (TextView) row.findViewById(R.id.french_providers_text);
		this.frenchText.setTypeface(FontHandler.getTFBold());

		row = initRowLayout(R.id.english_providers_row, listener, LANG.EN);
		this.englishProv = (CheckBox) row.findViewById(R.id.english_providers);
		this.englishProv.setTypeface(FontHandler.getTFRoman());
		this.englishProv.setOnClickListener(listener);
		this.englishProv.setTag(LANG.EN);

		this.englishBg = row.findViewById(R.id.english_bg);
		this.englishText = (TextView) row.findViewById(R.id.english_providers_text);
		this.englishText.setTypeface(FontHandler.getTFBold());

		row = initRowLayout(R.id.italian_providers_row, listener, LANG.IT);
		this.italianProv = (CheckBox) row.findViewById(R.id.italian_providers);
		this.italianProv.setTypeface(FontHandler.getTFRoman());
		this.italianProv.setOnClickListener(listener);
		this.italianProv.setTag(LANG.IT);

		this.italianBg = row.findViewById(R.id.italian_bg);
		this.italianText = (TextView) row.findViewById(R.id.italian_providers_text);
		this.italianText.setTypeface(FontHandler.getTFBold());

		row = initRowLayout(R.id.other_providers_row, listener, LANG.OTHER);
		this.otherProv = (CheckBox) row.findViewById(R.id.other_providers);
		this.otherProv.setTypeface(FontHandler.getTFRoman());
		this.otherProv.setOnClickListener(listener);
		this.otherProv.setTag(LANG.OTHER);

		this.otherBg = row.findViewById(R.id.other_bg);
		this.otherText = (TextView) row.findViewById(R.id.other_providers_text);
		this.otherText.setTypeface(FontHandler.getTFBold());

		// selectLang toggles membership, so langChoice is emptied first: a recreated view then
		// adds each stored language again (and paints it) instead of removing it.
		langChoice.clear();
		if (prefsHdlr.isLastFilterDe()) {
			listener.selectLang(LANG.DE);
		}
		if (prefsHdlr.isLastFilterEn()) {
			listener.selectLang(LANG.EN);
		}
		if (prefsHdlr.isLastFilterFr()) {
			listener.selectLang(LANG.FR);
		}
		if (prefsHdlr.isLastFilterIt()) {
			listener.selectLang(LANG.IT);
		}
		if (prefsHdlr.isLastFilterOth()) {
			listener.selectLang(LANG.OTHER);
		}
	}

	/**
	 * Looks up a filter row, routes its clicks to the filter listener and tags it with its
	 * language, as the checkboxes are.
	 */
	private RelativeLayout initRowLayout(int resId, FilterCheckedListener listener, LANG lang) {
		RelativeLayout layout = (RelativeLayout) this.filterView.findViewById(resId);
		layout.setOnClickListener(listener);
		layout.setTag(lang);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts the periodic list redraw and stats reload that onStop cancelled.
		startScreenRefresh();
		startStatsRefresh();
	}

	/**
	 * Each run posts the next one, so the list redraws every SCREEN_REF_INT ms while the fragment
	 * is started.
	 */
	private void startScreenRefresh() {
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				redraw();
				startScreenRefresh();
			}
		}, SCREEN_REF_INT);
	}

	/**
	 * Same self-reposting pattern as startScreenRefresh, but reloads viewing stats every
	 * STATS_REF_INT ms (60 s).
	 */
	private void startStatsRefresh() {
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshStats();
				startStatsRefresh();
			}
		}, STATS_REF_INT);
	}

	/**
	 * Runs GetMostWatchedStat in the background and passes the resulting table to the adapter when
	 * it finishes.
	 */
	private void refreshStats() {
		new GetMostWatchedStat() {
			@Override
			protected void onPostExecute(Hashtable<String, Double> res) {
				super.onPostExecute(res);
				adapter.onStatsUpdate(res);
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The loading dialog is closed before the fragment pauses; the dialog is also closed on
		// stop, detach and destroy.
		closeLoadingDialog();
		super.onPause();
	}

	/**
	 * Called by a pull on the list and by onExpanded. After the first fetch it only redraws;
	 * otherwise it loads using the saved filter and sort, without a search string. Completion is
	 * signalled right away, while any fetch continues in the background.
	 */
	@Override
	public synchronized void onRefresh() {
		if (hasInitialFetch) {
			redraw();
		} else {
			loadChannels(getLastChoice(), getLastORDER(), null);
		}
		((PullToUpdateListView) list).onRefreshCompleted();

	}

	/**
	 * Rebuilds the language set from the five flags that loadChannels last saved.
	 */
	private Set<LANG> getLastChoice() {
		boolean de = prefsHdlr.isLastFilterDe();
		boolean fr = prefsHdlr.isLastFilterFr();
		boolean en = prefsHdlr.isLastFilterEn();
		boolean it = prefsHdlr.isLastFilterIt();
		boolean oth = prefsHdlr.isLastFilterOth();
		return LANG.getSetByBools(de, fr, en, it, oth);
	}

	/**
	 * Maps the sort id that loadChannels last saved back to an ORDER.
	 */
	private ORDER getLastORDER() {
		int sortId = prefsHdlr.getLastSortId();
		return ORDER.getOrderById(sortId);
	}

	@Override
	public synchronized void onLoadMore() {
	}

	/**
	 * Short form that always shows the loading dialog.
	 */
	private void loadChannels(Set<LANG> langChoice, ORDER order, String searchStr) {
		loadChannels(langChoice, order, searchStr, true);
	}

	/**
	 * Starts a fetch for the given languages, order and search text. The choices are saved in the
	 * preferences first, so getLastChoice and getLastORDER return them later, and the selected row
	 * is cleared with -1.
	 */
	private void loadChannels(Set<LANG> langChoice, ORDER order, String searchStr, boolean showPreload) {
		if (showPreload) {
			showLoadingDialog();
		}

		prefsHdlr.setLastSortId(order.getId());

		prefsHdlr.setLastFilterDe(langChoice.contains(LANG.DE));
		prefsHdlr.setLastFilterEn(langChoice.contains(LANG.EN));
		prefsHdlr.setLastFilterFr(langChoice.contains(LANG.FR));
		prefsHdlr.setLastFilterIt(langChoice.contains(LANG.IT));
		prefsHdlr.setLastFilterOth(langChoice.contains(LANG.OTHER));

		adapter.setActiveId(-1);

		// Marked as fetched when the task starts, not when it succeeds; onFailed clears the flag
		// again.
		hasInitialFetch = true;
		LANG[] langArr = new LANG[langChoice.size()];
		langChoice.toArray(langArr);
		this.order = order;

		// The new task's hash becomes the current one before execute, so results from any earlier
		// task still running are ignored by the shared listener.
		StreamsGetTask streamGetTask = new StreamsGetTask(listener);
		currentTaskHashCode = streamGetTask.hashCode();
		streamGetTask.setLangs(langArr);
		streamGetTask.setOrder(order);
		streamGetTask.setSearchStr(searchStr);
		streamGetTask.execute();
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View v, int clickedId, long id) {
		// The list's pull-to-refresh header is row 0, so adapter positions start after it.
		adapter.setActiveId(clickedId - list.getHeaderViewsCount());
		adapter.notifyDataSetChanged();
		// The stream at the new active position is handed to the ChannelListener, if one is
		// attached, after the list is redrawn to show the selection.
		StreamInt stream = adapter.getActiveStream();
		if (mListener != null) {
			mListener.onStreamSelected(stream);
		}
		hideKeyboard();
	}

	/**
	 * Any exception is ignored, including one raised while inputMethodManager is still null before
	 * onAttach, so a caller continues even if the keyboard cannot be hidden.
	 */
	private void hideKeyboard() {
		try {
			inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		} catch (Exception e) {

		}
	}

	/**
	 * True once the adapter holds at least one stream.
	 */
	public boolean hasData() {
		return adapter.getCount() > 0;
	}

	/**
	 * The hosting activity must implement ChannelListener; otherwise attaching fails with a
	 * ClassCastException naming the activity. The keyboard manager is fetched here as well.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ChannelListener) activity;
			inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChannelListener");
		}
	}

	/**
	 * Redraws the visible rows without reloading data; before onCreateView the list is null and
	 * nothing happens.
	 */
	public void redraw() {
		if (list != null) {
			list.invalidateViews();
		}
	}

	/**
	 * Opens an indeterminate dialog with no title and keeps it in the dialog field so
	 * closeLoadingDialog can cancel it.
	 */
	private void showLoadingDialog() {
		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), true);
	}

	/**
	 * Cancels only a dialog that is still showing, so it can be called repeatedly from the
	 * lifecycle methods and the fetch callbacks.
	 */
	private void closeLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * Opening the menu refreshes the list as a pull would, then reports the right-menu state to
	 * analytics.
	 */
	@Override
	public void onExpanded() {
		this.onRefresh();
		States.RIGHT_MENU.notifyAnalytics();
	}

	/**
	 * On close, the state being returned to is reported to analytics.
	 */
	@Override
	public void onCollapsed(States prevState) {
		prevState.notifyAnalytics();
	}

	/**
	 * Toggles the filter panel: opening it closes the sort panel and aligns the arrow with the
	 * filter panel's left edge; a second tap closes both panels and the arrow.
	 */
	private OnClickListener filterOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (filterView.getVisibility() != View.VISIBLE) {
				filterView.setVisibility(View.VISIBLE);
				sortView.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
				// Rule value 0 removes the opposite alignment left over from the sort panel, so
				// the arrow is not held by both edges.
				params.addRule(RelativeLayout.ALIGN_LEFT, R.id.epg_filter);
				params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				arrow.setLayoutParams(params);
				arrow.requestLayout();
			} else {
				hideUiComponents();
			}
		}
	};

	/**
	 * Mirror of the filter toggle: opens the sort panel, closes the filter panel and aligns the
	 * arrow with the sort panel's right edge.
	 */
	private OnClickListener sortOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sortView.getVisibility() != View.VISIBLE) {
				sortView.setVisibility(View.VISIBLE);
				filterView.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.epg_sort);
				params.addRule(RelativeLayout.ALIGN_LEFT, 0);
				arrow.setLayoutParams(params);
				arrow.requestLayout();
			} else {
				hideUiComponents();
			}
		}
	};

	/**
	 * Clears the search: an empty query reloads the list with the dialog shown, then focus moves
	 * to the close button and the header animates back to full width.
	 */
	private OnClickListener closeOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			searchField.setText("");
			// This sets searchTxt to an empty string rather than back to null.
			search();
			hideKeyboard();
			searchField.clearFocus();
			v.requestFocus();
			changeSearchField(false);
		}
	};

	/**
	 * Handles a tap on any sort button: closes the panel, marks only the tapped button as selected
	 * and reloads in the chosen order.
	 */
	private class SortCheckedListener implements View.OnClickListener {

		public SortCheckedListener() {
		}

		@Override
		public void onClick(View v) {
			// The panel and arrow are hidden first so the choice closes the drop-down before the
			// reload starts.
			sortView.setVisibility(View.GONE);
			arrow.setVisibility(View.GONE);

			unselectBtns();

			if (normalOrder.equals(v)) {
				order = ORDER.NORMAL;
				setSelectedBtn((Button) v, true, R.drawable.wilmaaorder_icon_active, R.drawable.selector_normal);
			} else if (myOrder.equals(v)) {
				order = ORDER.MY;
				setSelectedBtn((Button) v, true, R.drawable.myorder_icon_active, R.drawable.selector_my);
			} else if (mostLikedOrder.equals(v)) {
				order = ORDER.MOST_LIKED;
				setSelectedBtn((Button) v, true, R.drawable.mostliked_icon_active, R.drawable.selector_most_liked);
			} else {
				// Any button that is not one of the first three is treated as the most-watched
				// button.
				order = ORDER.MOST_WATCHED;
				setSelectedBtn((Button) v, true, R.drawable.mostwatched_icon_active, R.drawable.selector_most_watched);
			}
			// Reloads with the loading dialog, keeping the current languages and search text.
			loadChannels(langChoice, order, searchTxt);
		}

	}

	/**
	 * Handles taps on language rows and checkboxes: toggles the tagged language and reloads
	 * without a loading dialog.
	 */
	private class FilterCheckedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LANG lang = (LANG) v.getTag();
			selectLang(lang);

			loadChannels(langChoice, order, searchTxt, false);
		}

		/**
		 * Adds the language if absent or removes it if present, then repaints all five rows from
		 * langChoice, so every checkbox, label and background matches the set after each toggle.
		 */
		private synchronized void selectLang(LANG lang) {
			if (langChoice.contains(lang)) {
				langChoice.remove(lang);
			} else {
				langChoice.add(lang);
			}
			boolean active = langChoice.contains(LANG.DE);

			setSelectedCheckbox(germanProv, germanText, active);
			setSelectedBg(germanBg, active);

			active = langChoice.contains(LANG.FR);
			setSelectedCheckbox(frenchProv, frenchText, active);
			setSelectedBg(frenchBg, active);

			active = langChoice.contains(LANG.EN);
			setSelectedCheckbox(englishProv, englishText, active);
			setSelectedBg(englishBg, active);

			active = langChoice.contains(LANG.IT);
			setSelectedCheckbox(italianProv, italianText, active);
			setSelectedBg(italianBg, active);

			active = langChoice.contains(LANG.OTHER);
			setSelectedCheckbox(otherProv, otherText, active);
			setSelectedBg(otherBg, active);
		}

		/**
		 * Swaps the row background between the selected and unselected drawables.
		 */
		private void setSelectedBg(View v, boolean isClicked) {
			v.setBackgroundResource(isClicked ? R.drawable.drop_down_menu_down : R.drawable.drop_down_menu_up);
		}
	}

}
