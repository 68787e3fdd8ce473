package ch.sydelin.tvplus.utils;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds simple message dialogs. The caller shows them.
 */
public class AlertDialog {

	/**
	 * @param buttons string resource ids of the button labels: positive, then negative, then
	 *            neutral. Every button just dismisses the dialog.
	 * @return the dialog, not yet shown
	 */
	public static android.app.AlertDialog displayDialog(Context context, String title, String message, int[] buttons) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
				.setTitle(title).setMessage(message);
		DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		if (buttons != null) {
			if (buttons.length > 0) builder.setPositiveButton(buttons[0], dismiss);
			if (buttons.length > 1) builder.setNegativeButton(buttons[1], dismiss);
			if (buttons.length > 2) builder.setNeutralButton(buttons[2], dismiss);
		}
		return builder.create();
	}
}
