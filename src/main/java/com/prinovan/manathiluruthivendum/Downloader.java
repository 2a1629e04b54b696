/*
 * Downloads over HttpURLConnection. fetch works synchronously on the calling thread: it checks the
 * HTTP status and content type, then streams into the file while reporting progress. start runs
 * fetch on a new thread with no Accept header, type filter or progress, then tells the listener.
 */
package com.prinovan.manathiluruthivendum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

// Fetches a URL into a file off the main thread; FileDownloader fetches through it too
final class Downloader {
    // onStatus codes of the failures
    static final int ERROR_IO = -1;
    /**
     * Given for a ResponseException; any other IOException gets ERROR_IO.
     */
    static final int ERROR_RESPONSE = -3;

    interface DownloadListener {
        void onResult(DownloadResult result);

        /**
         * start calls this only on failure, just before onResult.
         */
        void onStatus(String message, int code);
    }

    // Told of the bytes fetched so far; false stops the download
    interface Progress {
        boolean onProgress(long bytes, long total);
    }

    // An HTTP error status, or a type that isn't accepted
    static final class ResponseException extends IOException {
        ResponseException(String message) {
            super(message);
        }
    }

    private final String url;
    private final File file;
    private final DownloadListener listener;

    Downloader(String url, File file, DownloadListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, file, null, null, null);
                    // Listener calls come on the download thread, not the main thread.
                    listener.onResult(new DownloadResult(file, null));
                } catch (IOException e) {
                    // On failure the result has a null file and carries the exception's message.
                    listener.onStatus(e.getMessage(), e instanceof ResponseException ? ERROR_RESPONSE : ERROR_IO);
                    listener.onResult(new DownloadResult(null, e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Fetches url into file. Returns false when progress stopped it; no partial file is left
     * then, nor when it throws.
     */
    static boolean fetch(String url, File file, String accept, List<String> unacceptableTypes, Progress progress)
            throws IOException {
        boolean done = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status throws before the file is opened.
            if (code >= 400) {
                throw new ResponseException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new ResponseException("Unacceptable type " + type + ": " + url);
            }
            // This is -1 when the server sends no length, and progress gets it as is.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Stops at end of stream (-1); read returns 0 only for an empty buffer, which this
                // one never is.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (progress != null && !progress.onProgress(bytes, total)) {
                        return false;
                    }
                }
            }
            // Set only after the streams close, so a failing close also counts as a failure and
            // deletes the file.
            done = true;
            return true;
        } finally {
            connection.disconnect();
            if (!done) {
                file.delete();
            }
        }
    }
}
