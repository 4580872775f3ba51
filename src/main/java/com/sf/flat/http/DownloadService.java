/*
 * Downloads a url into a file. createTask parses the definition's url and wraps it in a task; when
 * run, the task fetches with HttpURLConnection and streams the body into the definition's file.
 * Every state change is posted to the definition's Handler, which sets the task's status and calls
 * the listener there. With "@RESUME" set and a non-empty file, the task asks only for the missing
 * bytes and appends them.
 */
package com.sf.flat.http;

import com.sf.flat.support.utils.LogHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService {

    /**
     * Null when the url can't be parsed; given start, the task fetches on a background thread.
     */
    public IDownloadTask createTask(DownloadTaskDefinition definition, boolean start) {
        URL url;
        try {
            url = new URL(definition.url);
        } catch (MalformedURLException e) {
            LogHelper.log("download bad url: " + definition.url);
            return null;
        }
        DownloadTask task = new DownloadTask(definition, url);
        if (start) {
            new Thread(task, "download").start();
        }
        return task;
    }

    private static class DownloadTask implements IDownloadTask, Runnable {
        private final DownloadTaskDefinition definition;
        private final URL url;
        /**
         * Null until the first posted report runs, so getStatus right after createTask returns
         * null.
         */
        private volatile DownloadTaskStatus status;

        DownloadTask(DownloadTaskDefinition definition, URL url) {
            this.definition = definition;
            this.url = url;
        }

        @Override
        public DownloadTaskStatus getStatus() {
            return status;
        }

        @Override
        public void run() {
            report(DownloadTaskStatus.Started);
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                long have = definition.file.length();
                // Resume applies only when the parameter is exactly Boolean.TRUE and the file
                // already has bytes. For example, 2500 bytes on disk send "Range: bytes=2500-".
                if (Boolean.TRUE.equals(definition.getParameter("@RESUME")) && have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                // Any status other than 200 or 206 becomes an IOException and so ends as Error.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // A 206 means the server honoured the range, so the new bytes go after the
                // existing ones. A 200 carries the whole body, so the file is rewritten from the
                // start even if a range was asked for.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(definition.file, append)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The connection is dropped after both streams close, whether or not the copy
                    // failed.
                    conn.disconnect();
                }
                // Finished is posted only after every byte is written and the file is closed.
                report(DownloadTaskStatus.Finished);
            } catch (IOException e) {
                LogHelper.log("download error: " + e);
                report(DownloadTaskStatus.Error, e);
            }
        }

        /**
         * The status write and the listener call run together inside the posted runnable. Posts to
         * one Handler run in order, so listeners see states in sequence and getStatus matches the
         * state last delivered.
         */
        private void report(DownloadTaskStatus state, Object... args) {
            definition.handler.post(() -> {
                status = state;
                definition.listener.onStateChanged(this, state, args);
            });
        }
    }
}
