package ch.sydelin.tvplus;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ch.sydelin.tvplus.states.AbsFragmentsFactory;
import ch.sydelin.tvplus.states.AbstractHeaderFragment;
import ch.sydelin.tvplus.utils.States;

/**
 * Keeps the screen state of the main activity and its state fragment: a sub-screen in
 * R.id.state_fragment and, over it, a fullscreen one in R.id.state_fragment_fullscreen. States
 * without a fragment (TV) only clear the containers.
 */
public class StateManager {

	/**
	 * The header bar as the state fragments drive it (implemented by HeaderFragment).
	 */
	public interface HeaderListener {
		void showHeaderButton(boolean show);

		void showTitleOnButton(boolean show, String title);

		void setHeaderTitle(int logoRes, int logoW, int logoH, String title);

		void setButtonLogo(Bitmap bmp);

		void closeDetails(Fragment fragment);
	}

	private static StateManager instance = null;

	private FragmentManager fragMgr;
	private States currentState;
	/** the state shown below the fullscreen fragment */
	private States underState;
	private AbstractHeaderFragment subFragment;
	private AbstractHeaderFragment fullFragment;

	private StateManager() {
	}

	public static synchronized StateManager getInstance() {
		if (instance == null) {
			instance = new StateManager();
		}
		return instance;
	}

	/**
	 * The fragments belong to one activity's manager. A new activity starts from no state.
	 */
	private void bind(FragmentManager fm) {
		if (fm != fragMgr) {
			fragMgr = fm;
			currentState = null;
			underState = null;
			subFragment = null;
			fullFragment = null;
		}
	}

	public synchronized void setState(FragmentManager fm, States state, Bundle arguments,
			boolean fullscreen, HeaderListener headerListener) {
		bind(fm);
		final AbstractHeaderFragment fragment = AbsFragmentsFactory.newInstance(state);
		if (fragment != null) {
			if (arguments != null) {
				fragment.setArguments(arguments);
			}
			// Set before the fragment is added: the fragments push their header values on attach.
			fragment.setHeaderListener(headerListener);
		}

		final FragmentTransaction ft = fm.beginTransaction();
		if (fullFragment != null) {
			ft.remove(fullFragment);
		}
		if (fullscreen) {
			// A fullscreen state replacing another one keeps the state below them both.
			if (fullFragment == null) {
				underState = currentState;
			}
			fullFragment = fragment;
			if (fragment != null) {
				ft.add(R.id.state_fragment_fullscreen, fragment);
			}
		} else {
			fullFragment = null;
			underState = null;
			if (subFragment != null) {
				ft.remove(subFragment);
			}
			subFragment = fragment;
			if (fragment != null) {
				ft.add(R.id.state_fragment, fragment);
			}
		}
		currentState = state;
		ft.commitAllowingStateLoss();
	}

	public synchronized States getCurrentState() {
		return currentState;
	}

	/**
	 * @return the fullscreen fragment if one is shown, else the sub-screen one (null in TV)
	 */
	public synchronized AbstractHeaderFragment getCurrentStateFragment() {
		return fullFragment != null ? fullFragment : subFragment;
	}

	/**
	 * Takes every state fragment on the screen off it; one that setState has only asked to add
	 * stays. The state stays until the next setState.
	 */
	public synchronized void hide(FragmentManager fm) {
		if (fm == null) {
			return;
		}
		bind(fm);
		if (fullFragment == null && subFragment == null) {
			return;
		}
		final FragmentTransaction ft = fm.beginTransaction();
		if (fullFragment != null && fullFragment.isAdded()) {
			ft.remove(fullFragment);
			fullFragment = null;
		}
		if (subFragment != null && subFragment.isAdded()) {
			ft.remove(subFragment);
			subFragment = null;
		}
		underState = null;
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes the given state fragment and goes back to the state under it: the sub-screen under
	 * a fullscreen fragment, TV under a sub-screen.
	 */
	public synchronized void removeFragment(FragmentManager fm, Fragment fragment) {
		bind(fm);
		if (fragment == null) {
			return;
		}
		if (fragment == fullFragment) {
			fullFragment = null;
			currentState = underState != null ? underState : States.TV;
			underState = null;
		} else if (fragment == subFragment) {
			subFragment = null;
			currentState = States.TV;
		} else if (!fragment.isAdded()) {
			return;
		}
		fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	/**
	 * Hands the header's right button to the current state fragment.
	 */
	public void onRightMenuClick(FragmentManager fm) {
		final AbstractHeaderFragment fragment;
		synchronized (this) {
			bind(fm);
			fragment = getCurrentStateFragment();
		}
		if (fragment != null) {
			fragment.onRightMenuClick();
		}
	}
}
