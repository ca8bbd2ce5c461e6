package com.privator.med_abdelmutalib;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track (a bundled
 * asset or a remote file) is copied to the public folder of that kind of sound, added to the media
 * store and set with RingtoneManager. The screen hears back by a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone, and an unknown type still picks the ringtone folder
        // below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Error is the default, so a null item, a null media store uri or a caught exception all
        // send ERROR; only full success sends RINGTONE_SET.
        String action = BROADCAST_ERROR;
        if (item != null) {
            try {
                Uri uri = copyToMediaStore(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | SecurityException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Exactly one broadcast per intent and without extras, so the screen tells results apart
        // by action only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the public folder of its kind of sound and adds it to the media store
     * as such a sound. Returns its media store uri, or null when the store did not take it.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The last segment of the track uri names the file, e.g. "sounds/a.mp3" gives "a.mp3", and
        // serves as title when the track has none.
        String name = Uri.parse(item.uri).getLastPathSegment();

        InputStream in;
        if (item.isAsset()) {
            // Bundled files are relative to the playlist folder when it is set.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }
        else {
            in = new URL(item.uri).openStream();
        }

        // The input was opened before this try, so it is closed on every later path, a failed
        // insert included.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the store refuses the row nothing is copied and null is returned, which the
                // caller reports as an error.
                if (uri != null) {
                    OutputStream out = getContentResolver().openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Unable to write " + uri);
                    }
                    copy(in, out);
                }
                return uri;
            }

            // Before Q the file is written by path into the public folder, which needs storage
            // write permission.
            File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
            if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
                throw new IOException("Unable to create " + targetFolder);
            }
            File target = new File(targetFolder, name);
            // An existing file of the same name is overwritten.
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // Read after copy has closed the stream, so it holds the full length.
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * Closes out but never in; the caller owns in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
