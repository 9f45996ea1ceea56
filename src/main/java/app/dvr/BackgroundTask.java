/*
 * The task reads only urls[0], writes the file at manager.updateInfo.apkPath, starts the installer
 * through manager.context and reports failure through manager.handler. Every path dismisses
 * progressDialog: success does it before the installer starts, and any exception does it in the
 * catch.
 */
package app.dvr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.fileprovider.ApkFileProvider;
import app.input.ByteSizeHelper;
import app.update.UpdateChecker;

/**
 * Downloads the update APK from urls[0] to the checker's apkPath with the progress dialog up to
 * date, then starts the installer; a failed download ends in the "update_download_fail" message.
 */
public final class BackgroundTask implements Runnable {
    public final UpdateChecker manager;
    public final String[] urls;
    public final ProgressDialog progressDialog;

    public BackgroundTask(UpdateChecker manager, String[] urls, ProgressDialog progressDialog) {
        this.manager = manager;
        this.urls = urls;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            if (urls[0] == null) {
                throw new IllegalStateException("no download address");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A connect taking over 3 s, or a single read waiting over 5 s, throws and goes to the
            // catch below.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            // Any status but 200 is treated as a failure, so no partial or error body is ever
            // saved.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            File file = new File(manager.updateInfo.apkPath);
            // Creates the target's folder so the FileOutputStream below can open, and deletes any
            // earlier APK so the file holds only this download.
            file.getParentFile().mkdirs();
            file.delete();
            long length = connection.getContentLengthLong();
            // Picks the largest power of 1024 not above the length so the bar counts in whole
            // units. For 5,000,000 bytes, log10(5e6)/log10(1024) is about 2.23, giving 2, so unit
            // is 1,048,576 and the max is 4. A missing or zero length gives unit 1.
            long unit = length > 0 ? (long) Math.pow(1024, (int) (Math.log10(length) / Math.log10(1024))) : 1;
            progressDialog.setProgressNumberFormat(ByteSizeHelper.formatSize(length));
            progressDialog.setMax((int) (length / unit));
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int n;
                // Stops when read returns -1 at the end of the body. Progress moves only when a
                // whole unit is passed.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    read += n;
                    progressDialog.setProgress((int) (read / unit));
                }
            }
            progressDialog.dismiss();
            Context context = manager.context;
            Uri uri = Build.VERSION.SDK_INT >= 24 ? ApkFileProvider.getUri(context, file) : Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the activity start from a context that may not be an Activity.
            // GRANT_READ_URI_PERMISSION lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            // Message 3 on the checker's handler is the failure signal.
            manager.handler.sendEmptyMessage(3);
        }
    }
}
