/*
 * Runs one HTTP download per download call on a new thread while a spinner dialog that the user
 * cannot dismiss shows message. fetch streams the body into a temporary file in fileDir and
 * renames it to savePath. The result is then posted to the main thread, where the dialog closes
 * and the callback learns of success or failure. A response that is not 2xx, any I/O error and a
 * failed rename all count as failure.
 */
package com.lorranor.driver.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import org.apache.cordova.plugin.network.http.AppRequest;

/**
 * Downloads a file off the main thread behind a progress dialog. The file takes its final name
 * only once it is whole.
 */
public class FileDownloader {

    public interface FileDownloaderCallback {
        void onFileDownloadFailed();

        void onFileDownloadSuccess();
    }

    private final Context context;
    private final FileDownloaderCallback callback;
    private final String message;
    /**
     * Bound to the main looper, so the dialog and callback are handled on the UI thread whatever
     * thread the download ran on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FileDownloader(Context context, FileDownloaderCallback callback, String message) {
        this.context = context;
        this.callback = callback;
        this.message = message;
    }

    public void download(final String url, final String savePath, final String fileDir) {
        // Indeterminate and not cancellable; since it shows a dialog, download must be called from
        // the UI thread.
        final ProgressDialog dialog = ProgressDialog.show(context, null, message, true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = fetch(url, savePath, fileDir);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (success) {
                            callback.onFileDownloadSuccess();
                        } else {
                            callback.onFileDownloadFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean fetch(String url, String savePath, String fileDir) {
        File temp = null;
        try (Response response = AppRequest.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            // Made only after a successful response, so a 404 leaves nothing on disk; it throws
            // IOException when fileDir does not exist.
            temp = File.createTempFile("download-", ".tmp", new File(fileDir));
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // renameTo returns false rather than throwing, for example when fileDir and savePath
            // lie on different file systems.
            return temp.renameTo(new File(savePath));
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on every exit. After a successful rename the temporary path no longer exists
            // and delete does nothing; otherwise the partial or unused file is removed.
            if (temp != null) {
                temp.delete();
            }
        }
    }
}
