package app.fileprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the downloaded update APK to the installer as a content URI: "update" is the app's
 * files/update folder, "download" the shared Download folder.
 */
public final class ApkFileProvider extends ContentProvider {
    public FileProviderConfig config;

    /**
     * getUri and onCreate both use this, so built URIs point at this provider.
     */
    public static String authority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    public static Uri getUri(Context context, File file) {
        // Only a file directly in files/update gets "update". A file in any other folder gets
        // "download". For example, files/update/app.apk becomes .../update/app.apk.
        String tag = file.getParentFile().equals(new File(context.getFilesDir(), "update")) ? "update" : "download";
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath(tag).appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        config = new FileProviderConfig(authority(getContext()));
        config.rootsByName.put("update", new File(getContext().getFilesDir(), "update"));
        config.rootsByName.put("download", new File(Environment.getExternalStorageDirectory(), "Download"));
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(config.resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK type, which matches the type BackgroundTask sets on its
        // install intent.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
