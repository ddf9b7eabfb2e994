/*
 * Fetches a stream server's 7.html status page, strips its markup and parses seven comma-separated
 * fields into a TrackInfo. It then gives the listener either the result or an error code. The uri
 * field carries the address from doInBackground to the result callbacks.
 */
package com.mivorio.dev453956.app1042916;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the SHOUTcast server behind a live stream's uri.
 */
public class Fetcher extends TrackInfoTask<String, TrackInfo> {

    /** The page did not hold the status line. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The fetch was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** The server could not be reached or answered with an error. */
    public static final int ERROR_NETWORK = -3;

    public interface FetchListener {
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * @param uri the stream uri whose status could not be read
         */
        void onFetchError(String uri, int errorCode);
    }

    private final FetchListener listener;
    private String uri;
    private int errorCode;

    public Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast servers answer 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // HttpURLConnection throws here for error responses, and a bad uri throws
            // MalformedURLException, so both end as ERROR_NETWORK.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        // current listeners, status, peak, max, unique, bitrate, song title
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.notes = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onFetchError(uri, errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports ERROR_CANCELLED with whatever uri doInBackground stored.
        listener.onFetchError(uri, ERROR_CANCELLED);
    }
}
