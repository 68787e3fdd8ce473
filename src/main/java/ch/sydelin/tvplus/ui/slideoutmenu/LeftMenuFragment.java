/*
 * Builds the slide-out navigation menu as a list of entries and spacer gaps, and turns taps into
 * navigation requests on the host activity. A tap on a clickable row marks it active in the
 * adapter, reads back that row's state and forwards it. The logout row works differently: during a
 * trial it logs out directly, and otherwise it asks the host to confirm. Opening and closing the
 * panel report analytics, for the menu or for the state passed in.
 */
package ch.sydelin.tvplus.ui.slideoutmenu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.adapter.MenuListAdapter;
import ch.sydelin.tvplus.adapter.MenuListAdapter.MenuListAdapterListener;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TrialState;

public class LeftMenuFragment extends Fragment implements
		MenuListAdapterListener, OnItemClickListener, Expandable {

	private OnMenuSelectedListener listener;

	protected MenuListAdapter adapter;
	/**
	 * This is queried when the rows are built and again on each logout tap, so the logout row's
	 * label and its action both follow the trial status.
	 */
	private TrialState trialState = TrialState.newInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.leftmenu, container, false);

		adapter = new MenuListAdapter(this);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		MenuElement elTV = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_tv_icon, R.string.menu_tv, -1, States.TV);

		MenuElement elTipps = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_tele_icon, R.string.menu_tipps, -1,
				States.TIPPS);

		MenuElement elFavourites = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_fav_icon, R.string.menu_favourites, -1,
				States.FAVOURITES);

		MenuElement elTvguide = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_epg_icon, R.string.menu_guide, -1,
				States.TVGUIDE);
		MenuElement elTimemachine = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_timemachine_quad_icon,
				R.string.menu_time_machine, -1, States.TIME_MACHINE);
		MenuElement elSupport = new MenuElement(R.drawable.menu_button,
				R.drawable.menue_support_icon, R.string.menu_support, -1,
				States.SUPPORT);

		MenuElement elLogout;
		// During a trial the logout row shows a login and registration label and icon, but it
		// still carries the LOGOUT state, so buttonClicked picks the action.
		if (trialState.isTrialRunning()) {
			elLogout = new MenuElement(R.drawable.menu_button,
					R.drawable.menue_icon_reg, R.string.menu_login_reg, -1,
					States.LOGOUT);
		} else {
			elLogout = new MenuElement(R.drawable.menu_button,
					R.drawable.menue_logout_icon, R.string.menu_logout, -1,
					States.LOGOUT);
		}
		// Adapter positions follow this order: 0 gap, 1 TV, 2 tips, 3 favourites, 4 guide, 5 gap,
		// 6 support, 7 gap, 8 logout. setActiveTvId relies on TV staying at position 1.
		adapter.add(new MenuGap(-1));
		adapter.add(elTV);
		adapter.add(elTipps);
		adapter.add(elFavourites);
		adapter.add(elTvguide);
		adapter.add(new MenuGap(-1));
		adapter.add(elSupport);
		adapter.add(new MenuGap(-1));
		adapter.add(elLogout);

		return view;
	}

	/**
	 * Taps are ignored until onAttach has set the listener.
	 */
	public void buttonClicked(States state) {
		if (listener != null) {
			if (state == States.LOGOUT) {
				if (trialState.isTrialRunning()) {
					listener.logout(false);
				} else {
					listener.logoutQuery();
				}
			} else {
				listener.onMenuSelected(state);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnMenuSelectedListener; any other activity makes
			// attaching fail with a ClassCastException that names the activity.
			this.listener = (OnMenuSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChannelSelectedListener");
		}

	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View v,
			int clickedId, long id) {

		// Rows the adapter reports as not clickable change neither the active row nor the
		// listener.
		if (adapter.isClickable(clickedId)) {
			setActiveId(clickedId);
			States state = adapter.getActiveElementsState();
			buttonClicked(state);
		}
	}

	private void setActiveId(int id) {
		if (adapter != null) {
			adapter.setActiveId(id);
			adapter.notifyDataSetChanged();
		}
	}

	public void setActiveTvId() {
		setActiveId(1);
	}

	/**
	 * Hands the change entirely to the adapter without notifying it, unlike setActiveId.
	 */
	public void setLastActiveId() {
		adapter.setLastActiveId();
	}

	public class MenuElement {

		private States state;
		private int bgId;
		private int iconId;
		private int txtId;
		private int activeBg;

		public MenuElement(int bgId, int iconId, int txtId, int activeBg,
				States state) {
			this.bgId = bgId;
			this.iconId = iconId;
			this.txtId = txtId;
			this.state = state;
			this.activeBg = activeBg;
		}

		public int getIcon() {
			return iconId;
		}

		public int getBg() {
			return bgId;
		}

		/**
		 * A text id of -1 yields null instead of a resource lookup. getString needs the fragment
		 * to be attached.
		 */
		public String getTxt() {
			if (txtId != -1) {
				return getString(txtId);
			} else {
				return null;
			}

		}

		public States getState() {
			return state;
		}

		public boolean isClickable() {
			return true;
		}

		public int getActiveBg() {
			return activeBg;
		}

		public void setActiveBg(int _activeBg) {
			activeBg = _activeBg;
		}
	}

	/**
	 * Spacer row with no icon or text and a fixed gap background; it reports itself as not
	 * clickable.
	 */
	public class MenuGap extends MenuElement {

		public MenuGap(int txtId) {
			super(-1, -1, txtId, -1, States.TV);

		}

		@Override
		public int getBg() {
			return R.drawable.bg_menu_gap;
		}

		@Override
		public boolean isClickable() {
			return false;
		}

	}

	public interface OnMenuSelectedListener {
		public void onMenuSelected(States state);

		public void logout(boolean silent);

		public void logoutQuery();

	}

	@Override
	public void onExpanded() {
		States.LEFT_MENU.notifyAnalytics();
	}

	@Override
	public void onCollapsed(States prevState) {
		prevState.notifyAnalytics();
	}

}
