/*
 * Base for show-list screens; its factory returns a plain support Fragment, not a subclass.
 */
package ch.sydelin.tvplus.states;

import android.support.v4.app.Fragment;

public abstract class AbstractTvShowListFramgent extends AbstractHeaderFragment {

	public static final String ARG_SHOW = "show";
	
	public static  Fragment newInstance() {
		return new Fragment();
	}
}
