package app.ui;

import android.app.Dialog;

import java.util.List;

/**
 * Puts a new list into the fragment and dismisses the loading dialog; every mode does the same.
 */
public final class DialogUpdateTask implements Runnable {
    public final int mode;

	public final FileListFragment owner;
	public final List items;
	
	
	public DialogUpdateTask(FileListFragment fragment, List list, int i) {
		this.mode = i;
		this.owner = fragment;
		this.items = list;
	}

	@Override
	public final void run() {
		// Both branches behave the same, so mode has no effect here.
		int i = this.mode;
		FileListFragment fileListFragment = this.owner;
		List list = this.items;
		switch (i) {
			case 0:
				fileListFragment.setupList(list);
				Dialog progressDialog = fileListFragment.loadingDialog;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				return;
			default:
				fileListFragment.setupList(list);
				Dialog dialog =  fileListFragment.loadingDialog;
				if (dialog != null) {
					dialog.dismiss();
				}
				return;
		}
	}
}
