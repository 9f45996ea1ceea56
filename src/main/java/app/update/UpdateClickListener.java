/*
 * Handles a button of an update dialog: action 0 starts downloading the update, any other action
 * only dismisses the dialog.
 */
package app.update;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr1.R;

import app.dvr.BackgroundTask;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final UpdateChecker manager;
    public final int action;
	
	public UpdateClickListener(UpdateChecker manager, int action) {
		this.action = action;
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (action) {
			case 0:
				// start downloading the update with a non-cancelable progress dialog
				dialog.dismiss();
				// The dialog is stored on the checker and also passed to BackgroundTask, which
				// runs on a new thread with the single update url; updateInfo must already be set
				// or this throws NullPointerException.
				manager.progressDialog = new ProgressDialog(manager.context);
				manager.progressDialog.setTitle(R.string.update_downloading);
				manager.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// With cancel disabled the back key cannot dismiss it, and the screen stays on
				// while it shows.
				manager.progressDialog.setCancelable(false);
				manager.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				manager.progressDialog.show();
				String[] urls = {manager.updateInfo.url};
				ProgressDialog progress = manager.progressDialog;
				new Thread(new BackgroundTask(manager, urls, progress)).start();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}	
}
