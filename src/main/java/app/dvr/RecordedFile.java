package app.dvr;

import java.io.Serializable;

/**
 * One file on the camera's memory card. type is 0 for a video, 1 for a picture and 2 for a locked
 * video; id is the file number the camera takes back with command 6.
 */
public final class RecordedFile implements Serializable {
    public String fileName = "";
    /**
     * -1 means no camera file number; the no-argument constructor keeps it.
     */
    public int id = -1;
    public int type;
    /**
     * Set when this object is created, not taken from the file.
     */
    public long timestamp;

    public RecordedFile() {
        this.timestamp = System.currentTimeMillis();
    }

    public RecordedFile(String fileName, int id, int type) {
        this.fileName = fileName;
        this.id = id;
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }
}
