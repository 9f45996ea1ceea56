/*
 * Dialog click listener with an empty onClick, for buttons that need no action.
 */
package app.ui;

import android.content.DialogInterface;

public final class NoopClickListener implements DialogInterface.OnClickListener {
	public NoopClickListener(int flags) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
    }
}
