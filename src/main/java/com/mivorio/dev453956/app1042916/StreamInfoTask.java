/*
 * Runs one tag lookup on AsyncTask's background thread and hands the result, or null on any
 * failure, to the callback on the main thread in onPostExecute.
 */
package com.mivorio.dev453956.app1042916;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote address or a local path.
 */
public class StreamInfoTask extends TrackInfoTask<String, ExpansionInfo> {

    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpansionInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(ExpansionInfo info) {
        callback.onInfoLoaded(info);
    }
}
