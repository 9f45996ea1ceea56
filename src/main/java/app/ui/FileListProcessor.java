package app.ui;

import app.dvr.RecordedFile;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps in a received file list, in place, only the entries of the kind the list shows: videos
 * and locked videos for mode 0, pictures for mode 1.
 */
public final class FileListProcessor {
    /**
     * type is not read; only mode decides what stays.
     */
    public static void process(int type, int mode, List files) {
        for (Iterator it = files.iterator(); it.hasNext(); ) {
            int t = ((RecordedFile) it.next()).type;
            // Keeps pictures (type 1) when mode is 1, and every other type otherwise.
            if ((t == 1) != (mode == 1)) {
                it.remove();
            }
        }
    }
}
