/*
 * Landing screen with a three-page swipeable pager of ScreenSlidePageFragment pages, a row of
 * three indicator dots, and login and signup buttons that route through the navigation callback.
 * The adapter calls updateDots from startUpdate and from each getItem, so the filled dot tracks
 * mPager's current item. updateDots reads relativeLayout and mPager, so it relies on onCreateView
 * having set both first. onResume reports the LANDING state to analytics.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.states.FrontFragment;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;

public class TestFragment extends FrontFragment {

	private RelativeLayout relativeLayout;
	
	   /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    
	private View.OnClickListener loginClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToLogin();
		}
	};
	
	private View.OnClickListener signupClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToSignup();			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_front_test, container, false);
		
		mPager = (ViewPager) relativeLayout.findViewById(R.id.pager);
		// The child fragment manager makes this fragment the owner of the page fragments, so their
		// saved state lives with it.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		
		Button loginButton = (Button) relativeLayout.findViewById(R.id.loginButton);
		loginButton.setTypeface(FontHandler.getTFRoman());
		loginButton.setOnClickListener(loginClick);
		
		Button signupButton = (Button) relativeLayout.findViewById(R.id.signupButton);
		signupButton.setTypeface(FontHandler.getTFRoman());
		signupButton.setOnClickListener(signupClick);
		
        return relativeLayout;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		States.LANDING.notifyAnalytics();
	}

	/**
	 * With a state pager adapter, pages far from the current one may be destroyed and rebuilt
	 * later from saved state, so getItem can run again for a page already seen.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
		public void startUpdate(ViewGroup container) {
        	// The pager calls startUpdate before it changes its pages, so the dots are refreshed
        	// on each swipe as well as on each page creation.
        	super.startUpdate(container);
        	updateDots();
        }

        @Override
        public Fragment getItem(int position) {
        	updateDots();
            // Every page gets its position and the same navigation callback as this fragment.
            return ScreenSlidePageFragment.create(position, getNaviCallback());
        }

        @Override
        public int getCount() {
            // Matches the three dot views and the cases in updateDots; more pages would need more
            // dots and more cases there.
            return 3;
        }
    }
	
	/**
	 * Resets all three dots to empty and then fills only the one for the current item. For
	 * example, current item 2 leaves dot0 and dot1 empty and fills dot2.
	 */
	public void updateDots() {
		ImageView dot0 = (ImageView) relativeLayout.findViewById(R.id.dot0);
		dot0.setImageResource(R.drawable.front_dot_empty);
		
		ImageView dot1 = (ImageView) relativeLayout.findViewById(R.id.dot1);
		dot1.setImageResource(R.drawable.front_dot_empty);
		
		ImageView dot2 = (ImageView) relativeLayout.findViewById(R.id.dot2);
		dot2.setImageResource(R.drawable.front_dot_empty);
		
		final int currItem = mPager.getCurrentItem();
		
		final ImageView newDot;
		switch (currItem) {
		case 1:
			newDot = dot1; break;
		case 2:
			newDot = dot2; break;
		// Any value other than 1 or 2, including 0, fills dot0.
		case 0:
		default:
			newDot = dot0;
		}
		
		newDot.setImageResource(R.drawable.front_dot_filled);
	}

	@Override
	protected void hideKeyboard() {
	}
}
