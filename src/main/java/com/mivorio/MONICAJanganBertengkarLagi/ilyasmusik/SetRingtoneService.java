/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the
 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras, gets the track's bytes through open, inserts
 * a media store row and copies the bytes into it. It then makes that row the default sound of the
 * type. Success and failure each end in one local broadcast with CATEGORY_DEFAULT, so a listener's
 * filter needs that category and both actions.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track to the public folder of its sound type, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. Answers RINGTONE_SET with the
 * sound's URI, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.SetRingtoneService.";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    // The track's bytes: an asset, or a web file fetched into the cache folder first.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // An asset path is the item's url under the folder when a folder is given: folder
            // "audio" and url "a.mp3" give "audio/a.mp3". A null or empty folder uses the url
            // alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Every web fetch writes the same cache file name, so each one overwrites the file of the
        // one before.
        File fetched = new File(getCacheDir(), "sound.mp3");
        FileFetcher.download(item.url, fetched, "audio/*", Collections.singletonList("text/html"), null);
        return new FileInputStream(fetched);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // RingtoneManager's types: 1 ringtone, 2 notification, 4 alarm
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The track is opened first, so a track that can't be had leaves nothing in the media store.
        try (InputStream in = open(item, folder)) {
            // Any type other than alarm or notification, unknown values included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // For an asset's relative url such as "audio/a.mp3", the last segment "a.mp3" becomes
            // the file name.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three flags is true; a type outside the three known ones sets
            // none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and takes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q, the service writes the file itself at the public path and records that
                // path in DATA. FileOutputStream truncates any file of the same name.
                file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert is turned into an IOException, so it ends in the same ERROR
            // broadcast as other failures.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_register_sound, item.title));
            }
            // file is set only in the pre-Q branch, which is how the copy chooses between the
            // direct path and the media store's output stream.
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy has succeeded, because any exception jumps to the
            // catch first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Sent exactly once per intent, whichever path was taken.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
