package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.model.RespStatus;

/**
 * Told, on the UI thread, how a sign-in (GetUserTask, RegisterTrialUserTask) ended.
 */
public interface GetUserListener {
	public void onResult(RespStatus result);
}
