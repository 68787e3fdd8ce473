/*
 * Four outcome values: success, failure, no connection and user not found.
 */
package ch.sydelin.tvplus.auth.verold;

public enum SettingsStatus {
	OK, FAILED, NO_CONNECTION, USER_NOT_FOUND
}
