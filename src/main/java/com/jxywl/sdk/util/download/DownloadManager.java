package com.jxywl.sdk.util.download;

import android.content.Context;

import com.jxywl.sdk.bean.ProgressBean;
import com.jxywl.sdk.util.AppExecutors;
import com.jxywl.sdk.util.MainLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP GET on AppExecutors' networkIO, resuming after the bytes the file
 * already holds, and keeps its progress in DownloadDbHelper.
 */
public class DownloadManager {
    // the database row is written after each such amount of bytes, and at the end
    private static final long SAVE_STEP = 256 * 1024;

    private final DownloadDbHelper dbHelper;
    private final HttpDownLoad callback;
    // the running transfer; a transfer that is no longer this one stops and reports nothing
    private volatile Object current;
    private volatile HttpURLConnection connection;

    public interface HttpDownLoad {
        void onError(Throwable throwable, int code);

        /**
         * Called on the download thread.
         */
        void onProgress(ProgressBean progressBean);

        void onSuccess(ProgressBean progressBean);
    }

    public DownloadManager(Context context, HttpDownLoad callback) {
        dbHelper = new DownloadDbHelper(context);
        this.callback = callback;
    }

    /**
     * Stops any running transfer and downloads url into file from byte start; 0 resumes after
     * the bytes already in the file. onError and onSuccess come on the main thread.
     */
    public void downloadGet(String url, File file, long start) {
        cancel();
        Object transfer = new Object();
        current = transfer;
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                download(transfer, url, file, start > 0 ? start : file.length());
            } catch (Exception e) {
                post(transfer, () -> callback.onError(e, -1));
            }
        });
    }

    public void cancel() {
        current = null;
        HttpURLConnection running = connection;
        if (running != null) {
            // ends a blocked read at once
            running.disconnect();
        }
    }

    private void download(Object transfer, String url, File file, long from) throws IOException {
        ProgressBean local = dbHelper.findProgressByFileName(file.getName());
        if (local != null && from > 0 && local.size > 0) {
            local.progress = from;
            local.isFirstLocal = true;
            if (from >= local.size) {
                // the file is already whole
                local.progress = local.size;
                dbHelper.saveProgress(local);
                post(transfer, () -> callback.onSuccess(local));
                return;
            }
            callback.onProgress(local);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (from > 0) {
                conn.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file
                from = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                post(transfer, () -> callback.onError(new IOException("HTTP " + code), code));
                return;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            ProgressBean bean = new ProgressBean();
            bean.url = url;
            bean.fileName = file.getName();
            bean.path = file.getAbsolutePath();
            bean.progress = from;
            long length = conn.getContentLengthLong();
            bean.size = length < 0 ? 0 : from + length;
            dbHelper.saveProgress(bean);
            long saved = from;
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(from);
                out.seek(from);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (current != transfer) return;
                    out.write(buffer, 0, read);
                    bean.progress += read;
                    if (bean.progress - saved >= SAVE_STEP) {
                        dbHelper.saveProgress(bean);
                        saved = bean.progress;
                    }
                    callback.onProgress(bean);
                }
            }
            if (current != transfer) return;
            if (length < 0) {
                bean.size = bean.progress;
            }
            dbHelper.saveProgress(bean);
            if (bean.progress != bean.size) {
                throw new IOException("Download ended at " + bean.progress + " of " + bean.size + " bytes");
            }
            post(transfer, () -> callback.onSuccess(bean));
        } finally {
            conn.disconnect();
            if (connection == conn) connection = null;
        }
    }

    /**
     * Runs the callback on the main thread if transfer is still the running one.
     */
    private void post(Object transfer, Runnable runnable) {
        MainLooper.getInstance().post(() -> {
            if (current == transfer) runnable.run();
        });
    }
}
