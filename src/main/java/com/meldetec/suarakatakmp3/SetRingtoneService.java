package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The screens start it with
 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE; it copies the track (a bundled asset under the folder, or
 * a remote file) to the shared folder of that type, registers the copy with the media store, makes it
 * the type's default and broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE. The user is told the
 * outcome in a toast, as the screens' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every action and extra name; senders and receivers must use the same string.
     */
    private static final String PREFIX = "com.meldetec.suarakatakmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any value other than alarm or notification gets the
        // ringtone name and folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The file is named after the URI's last path segment, so two tracks with the same name
        // overwrite each other. A missing AUDIO_ITEM throws here, outside the catch.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;

        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(AudioItem.assetPath(folder, item.uri));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // An HTTP error status becomes an IOException, so it takes the error path with
                // code and message. The call also opens the connection.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                in = connection.getInputStream();
            }
            // The result is not checked; a folder that cannot be made shows up as an IOException
            // when the file is opened.
            dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for an alarm, notification or ringtone type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A row for this path, from an earlier time the track was set, is replaced.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // The new row's URI becomes the default. A refused insert is reported like an I/O
            // failure.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.media_store_refused, file.getPath()));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            tell(getString(R.string.ringtone_set, item.title, typeName));
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | SecurityException e) {
            tell(getString(R.string.unable_to_set_ringtone, item.title, typeName, e.getMessage()));
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            // Only remote tracks open a connection; assets leave it null.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Toasts are shown from the main thread; this runs on the worker thread. */
    private void tell(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
