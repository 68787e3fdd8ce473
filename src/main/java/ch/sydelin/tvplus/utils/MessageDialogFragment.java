/*
 * Builds a dialog from the title, message and buttons arguments through the project's AlertDialog
 * helper. It keeps the latest dialog in a static field, so isShowing reports on the most recently
 * created dialog across all instances.
 */
package ch.sydelin.tvplus.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
	private static Dialog dialog;
	
	@Override
	public synchronized Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		int[] buttons = getArguments().getIntArray("buttons");
		
		dialog = AlertDialog.displayDialog(getActivity(), title, message, buttons);
		return dialog;
	}
	
	public static boolean isShowing() {
		return (dialog != null) && (dialog.isShowing());
	}
	
}
