package ch.sydelin.tvplus.utils;

/**
 * Event kinds raised within the app; each constant notes when.
 */
public enum IntentAction
{
	// Sent when the current show data has been updated
	TV_SHOW_UPDATED,
	
	// Sent after updating favorites
	FAVS_UPDATED,
	
	// Sent after updating likes
	LIKES_UPDATED
	
}
