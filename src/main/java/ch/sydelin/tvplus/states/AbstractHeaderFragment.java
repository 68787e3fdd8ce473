/*
 * Base for screens that drive a shared header through a listener set from outside. Subclasses
 * override the right-menu and close hooks, which do nothing here, and the header helpers below do
 * nothing until a listener is set.
 */
package ch.sydelin.tvplus.states;

import android.support.v4.app.Fragment;

import ch.sydelin.tvplus.StateManager;

public abstract class AbstractHeaderFragment extends Fragment {

	protected StateManager.HeaderListener headerListener;

	public void onRightMenuClick() {	}

	public void setHeaderListener(final StateManager.HeaderListener listener){
		headerListener = listener;
	}

	public void close(){ }
	
	public void setHeaderValues(boolean showButton, boolean showBtnTitle, String btnTitle, int headerLogoRes, int logoWidth, int logoHeight, String headerTitle){
		// Skipped while the fragment is not attached to an activity.
		if(isAdded() && headerListener != null){
			headerListener.showHeaderButton(showButton);
			headerListener.showTitleOnButton(showBtnTitle, btnTitle);	
			headerListener.setHeaderTitle(headerLogoRes, logoWidth, logoHeight, headerTitle);
		}
	}

	public void showHeaderButton(){
		if(headerListener != null)headerListener.showHeaderButton(true);
	}

	public void hideHeaderButton(){
		if(headerListener != null)headerListener.showHeaderButton(false);
	}
}
