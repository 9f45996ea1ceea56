/*
 * Maps the checked radio button to the fragment's fileType, video to 0 and image to 1. Files
 * reload only when that type actually changes; any other checked state, such as none, does
 * nothing.
 */
package app.ui;

import android.widget.RadioGroup;

public final class RadioModeListener implements RadioGroup.OnCheckedChangeListener {
	
	public final FileListFragment owner;
    
    public RadioModeListener(FileListFragment fileListFragment) {
        this.owner = fileListFragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
    	FileListFragment fileListFragment = this.owner;
		if (fileListFragment.videoButton.isChecked()) {
			if (fileListFragment.fileType == 0) {
				return;
			}
			fileListFragment.fileType = 0;
		} else if (fileListFragment.imageButton.isChecked()) {
			if (fileListFragment.fileType == 1) {
				return;
			}
			fileListFragment.fileType = 1;
		} else {
			return;
		}
		fileListFragment.loadFiles();
    }
}
