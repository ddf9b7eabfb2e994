/*
 * Each request runs on the IntentService worker thread. It reads the item, the optional asset
 * folder and the sound type from extras named with PREFIX. The audio is copied in 8192-byte chunks
 * from an asset, a URL or a local path, and the copy is registered with MediaStore and set as the
 * default. Any exception replaces the success intent with the ERROR intent carrying e.toString(),
 * and exactly one local broadcast is sent at the end either way.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode to the shared storage folder for its sound type and makes it the system's
 * ringtone, notification sound or alarm (RingtoneManager.TYPE_*). Sends RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev453956.app1042916.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE, and any type other than alarm or notification
        // also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            // If the folder cannot be made, opening the output file below throws, and the ERROR
            // broadcast is sent.
            dir.mkdirs();
            // The copy is named after the last path segment of the item's uri, so an existing file
            // with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // For example, folder "audio" with uri "a.mp3" opens the asset "audio/a.mp3", while a
            // null or empty folder opens the uri as given. The result is used only for assets.
            String assetName = (audioFolder != null && !audioFolder.isEmpty()) ? audioFolder + "/" + item.uri : item.uri;
            // Asset, remote and local path are checked in that order, and both streams close
            // before MediaStore is told about the file.
            try (InputStream in = item.isAsset() ? getAssets().open(assetName)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The inserted row is flagged only for the chosen type, and its content uri becomes
            // the new default for that type.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
