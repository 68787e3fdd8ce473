/*
 * Receives panel open and close events; closing also passes the earlier state.
 */
package ch.sydelin.tvplus.ui.slideoutmenu;

import ch.sydelin.tvplus.utils.States;

public interface Expandable {
	public void onExpanded();

	public void onCollapsed(States prevState);
}
