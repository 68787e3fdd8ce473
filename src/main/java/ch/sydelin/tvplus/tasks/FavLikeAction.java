/*
 * Maps each action to the type string UserProfile holds for it, read from the profile on every
 * call.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.utils.UserProfile;

public enum FavLikeAction {
	FAVOURITES, LIKES;
	
	public String getType(){
		UserProfile profile = UserProfile.getInstance();
		String result;
		switch (this) {
		case FAVOURITES:
			result = profile.getFavType();
			break;
		case LIKES:
			result = profile.getLikeType();
			break;
		default:
			result = null;
		}
		return result;
	}

}
