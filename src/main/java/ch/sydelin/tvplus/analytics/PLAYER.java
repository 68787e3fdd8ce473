/*
 * Names the player kinds sent as an analytics dimension; toString gives each one a lowercase
 * label, falling back to native.
 */
package ch.sydelin.tvplus.analytics;

public enum PLAYER {
	NATIVE, CUSTOM, CHROME_CAST;

	@Override
	public String toString() {
		String ret;
		switch (this) {
			case CUSTOM:
				ret = "custom";
				break;
			case CHROME_CAST:
				ret = "chrome_cast";
				break;
			case NATIVE:
			default:
				ret = "native";
		}
		return ret;
	}
}
