/*
 * Opens a GET connection that fails fast on HTTP error codes and checks its content type. It then
 * copies the body into a file while a listener sees progress and can cancel. saveToFile always
 * disconnects the connection and removes a partial file.
 */
package com.mivorio.dev453956.app1042916;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader: opening the connection and streaming the body into a file.
 */
public class DownloadHelper {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getThreshold();

        /** @return true when the download is cancelled */
        boolean onProgress(long progressBytes);
    }

    /**
     * Opens a GET connection; a response code of 400 or more throws an IOException with the code
     * and message.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so headers must be set before this line. The
        // connection is closed before throwing, so the caller has nothing to release.
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * @return true when the response's content type starts with one of the types
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A response with no content type matches no type, so it is never flagged.
        if (contentType == null)
            return false;
        // Both sides are lower-cased with Locale.US, so "Audio/MPEG" matches "audio/mpeg" whatever
        // the device locale.
        contentType = contentType.toLowerCase(Locale.US);
        for (String type : types) {
            if (contentType.startsWith(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Streams the body into the file, reporting progress every threshold bytes and at the end.
     * A cancelled or failed copy deletes the file.
     * @return true when the whole body was saved, false when cancelled
     */
    public static boolean saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // This stays false unless the final onProgress call lets the copy finish. The outer
        // finally therefore deletes the file after a cancel or any exception.
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // getContentLength gives -1 when the server sends no length, so listeners must
                // accept an unknown total.
                listener.setTotalBytes(connection.getContentLength());
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getThreshold();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports come when the running count crosses a threshold, not on every read.
                    // With a threshold of 65536 and full 8192-byte reads, the first report is at
                    // 65536 and the next at 131072.
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes))
                            return false;
                        nextReport = bytes + listener.getThreshold();
                    }
                }
                // A last report always follows the loop with the final count, so the listener sees
                // completion even between thresholds. Cancelling at this point still discards the
                // file.
                complete = !listener.onProgress(bytes);
                return complete;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
