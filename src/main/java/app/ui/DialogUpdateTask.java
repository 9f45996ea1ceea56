/*
 * Runnable that passes its list to FileListFragment.setupList and then dismisses the fragment's
 * loading dialog when one is set; both mode branches do the same, so mode does not change the
 * result.
 */
package app.ui;

import android.app.Dialog;

import java.util.List;

public final class DialogUpdateTask implements Runnable {
    public final int mode;

	public final FileListFragment owner;
	public final List items;
	
	
	public DialogUpdateTask(FileListFragment fragment, List list, int mode) {
		this.mode = mode;
		this.owner = fragment;
		this.items = list;
	}

	@Override
	public final void run() {
		FileListFragment fragment = this.owner;
		switch (this.mode) {
			case 0:
				fragment.setupList(this.items);
				Dialog progressDialog = fragment.loadingDialog;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				return;
			default:
				fragment.setupList(this.items);
				Dialog dialog = fragment.loadingDialog;
				if (dialog != null) {
					dialog.dismiss();
				}
				return;
		}
	}
}
