/*
 * Header fragment that implements the pull-to-update and expandable listener interfaces with empty
 * bodies, so refresh, load-more, expand and collapse events are accepted and have no effect.
 */
package ch.sydelin.tvplus.auth.vernew;

import ch.sydelin.tvplus.states.AbstractHeaderFragment;
import ch.sydelin.tvplus.ui.refreshlistview.PullToUpdateListView;
import ch.sydelin.tvplus.ui.slideoutmenu.Expandable;
import ch.sydelin.tvplus.utils.States;

public class TimeMachineFragment extends AbstractHeaderFragment implements
        PullToUpdateListView.PullToUpdateListViewListener, Expandable
{

    @Override
    public void onExpanded()
    {
    }

    @Override
    public void onCollapsed(States prevState)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onLoadMore()
    {
    }

}
