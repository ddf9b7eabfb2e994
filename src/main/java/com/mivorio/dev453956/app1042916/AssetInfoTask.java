/*
 * Reads artist, album and year of an audio file stored in the assets. doInBackground points a
 * MediaMetadataRetriever at the asset, read copies the three tags into an ExpansionInfo, and
 * onPostExecute hands that, or null on failure, to the callback.
 */
package com.mivorio.dev453956.app1042916;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file packaged in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, ExpansionInfo> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpansionInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = files[0];
            // An asset descriptor covers a region of the package file, so the offset and length
            // confine the retriever to this asset. Only files[0] is ever read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A failure to open or parse the file reaches the callback as a null info. Tags absent
            // from the file come back from extractMetadata as null fields.
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is always released.
            release(retriever);
        }
    }

    static ExpansionInfo read(MediaMetadataRetriever retriever) {
        ExpansionInfo info = new ExpansionInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed so it cannot replace the value being
            // returned.
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(ExpansionInfo info) {
        callback.onInfoLoaded(info);
    }
}
