package app.list;

public interface FileListCallback {
}
