/*
 * Implements four file-list listener interfaces while holding the owning FileListFragment; it
 * declares no methods of its own.
 */
package app.ui;

import app.list.FileListCallback;
import app.list.FileListHandler;
import app.list.FileListListener;
import app.list.FileListObserver;

public final class ControlRelay implements FileListListener, FileListCallback, FileListObserver, FileListHandler {
    
	public ControlRelay(FileListFragment fileListFragment) {   this.owner = fileListFragment; }

    public final FileListFragment owner;
}
