/*
 * Runs on an IntentService worker, where each intent names an AudioItem, an optional asset folder
 * and a ringtone type. onHandleIntent calls copySound to put the sound into a public
 * external-storage folder. It then inserts that file into the media store with flags matching the
 * type and sets the resulting uri as the system default for that type. Exactly one local broadcast
 * goes out either way, and on failure it carries the error message.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The asset or downloaded
 * file is copied into the matching public folder, added to the media store and set as the
 * default; the outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.galvolix.thechainsmokerssongs2019.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.galvolix.thechainsmokerssongs2019.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** Runs on the worker thread; the type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE, which also selects the Ringtones
        // folder in copySound.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced only in the catch block, so the single
        // send at the end covers both outcomes.
        Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
        try {
            final File file = copySound(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension, and an unrecognised
            // extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for the three known types; for example,
            // TYPE_ALARM marks only IS_ALARM.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result is turned into an IOException so it is reported through the
            // same error broadcast.
            if (uri == null) {
                throw new IOException("Could not add " + file + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when writing settings is not allowed.
            e.printStackTrace();
            broadcastIntent = new Intent(BROADCAST_ERROR);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Receivers whose filters list CATEGORY_DEFAULT match this broadcast only because the
        // category is added here.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the asset (below folder, as the screens open it) or downloads the file item into the
     * public Ringtones, Notifications or Alarms folder, under the uri's last path segment.
     */
    private File copySound(final AudioItem item, final String folder, final int type) throws IOException {
        // Notification and alarm types pick their own folders, and every other value, including
        // TYPE_RINGTONE, falls to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The target name is the uri's last path segment, so two items ending in the same name
        // write to the same file.
        final File file = new File(dir, Uri.parse(item.fromUri).getLastPathSegment());

        HttpURLConnection connection = null;
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.fromUri : item.fromUri);
        } else {
            // Non-asset items are fetched over HTTP, and the connection is kept so the finally
            // block can disconnect it.
            connection = (HttpURLConnection) new URL(item.fromUri).openConnection();
            in = connection.getInputStream();
        }
        // Nested finally blocks close the output first, then the input and the connection, even
        // when reading or writing throws.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
