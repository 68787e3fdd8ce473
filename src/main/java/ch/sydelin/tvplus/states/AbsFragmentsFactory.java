/*
 * Maps each screen state to a new header fragment, so each call returns a fresh instance; a null
 * state or one without a case gives null, which callers must handle.
 */
package ch.sydelin.tvplus.states;

import ch.sydelin.tvplus.auth.vernew.TimeMachineFragment;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.video.ads.AdsFragment;

public class AbsFragmentsFactory {

	public static synchronized AbstractHeaderFragment newInstance(States state){
		
		if(state == null)return  null;
		switch(state){
		case TIPPS		: 		return new TippsFragment();
		case FAVOURITES	: 		return new FavoritesFragment();
		case TVGUIDE	:       return new TvguideFragment();
		case TIME_MACHINE : return new TimeMachineFragment();	
		case SUPPORT 	: return new SupportFragment();
		case EPG_DETAIL: return new EPGDetailFragment();
		case ADS : return new AdsFragment();
		default : return null;
		}
	}
}
