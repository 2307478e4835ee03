/*
 * Tests SetRingtoneService by starting it with the same extras the screens' context menu builds,
 * then catching its RINGTONE_SET or ERROR broadcast with a receiver that setUp registers. A
 * provider registered under the media store authority records every row the service inserts, so
 * the tests can check the copied file's path, title and flags. The success test copies one asset
 * track as ringtone, notification and alarm, then fetches a track from a loopback HTTP server and
 * sets it as ringtone. The failure test uses an asset that does not exist and checks that nothing
 * is inserted or set as default.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService started with the intent the screens' "set as" context-menu items build. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name used here is this prefix plus a suffix.
     */
    private static final String P = "com.meldetec.suarakatakmp3.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list on the main looper. setAs clears it before each start, so it
     * only holds broadcasts from that run.
     */
    private final List<Intent> got = new ArrayList<>();
    private MediaStoreProvider media;

    /** Stands in for the device's media store: keeps the rows it is given, each of an audio type. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned id equals the row count, so the first insert gets id 1 and the fourth
            // gets id 4. The default-URI check in the success test depends on this numbering.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the service's inserts here. Each test
        // builds a fresh instance, so rows starts out empty.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only intents whose categories it all lists, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private Intent setAs(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        got.clear();
        // Runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to five seconds. Each turn sleeps 10 ms and runs the main looper, so a
        // broadcast posted late still gets delivered.
        for (long end = System.currentTimeMillis() + 5000; got.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        // One more idle runs anything posted along with the broadcast, such as the toast, before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // Each start must give exactly one broadcast.
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        // Takes available() as the whole length. The assert fails the test on a short read instead
        // of letting the bytes be cut off silently.
        byte[] data = new byte[in.available()];
        assertEquals(data.length, in.read(data));
        in.close();
        return data;
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        // The playlist as Audio159804 builds it from its arrays
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Audio159804/playlist_630083_417767_159804";
        Playlist playlist = builder.loadResources(app, R.array.Audio159804_track_files, R.array.Audio159804_track_titles,
                R.array.Audio159804_track_descriptions, R.array.Audio159804_track_types).build();
        AudioItem asset = playlist.getItem(0);
        String file = asset.uri;
        String title = asset.title;
        byte[] sound = read(app.getAssets().open("Audio159804/" + file));
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The content length is the exact byte count, so the service receives the same bytes
            // as the asset.
            ex.sendResponseHeaders(200, sound.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        AudioItem remote = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav", title, null,
                AudioItem.TrackType.REMOTE);

        // These parallel arrays share index i: item, ringtone type, target folder, media-store
        // flag and toast wording. The fourth case is the remote track.
        AudioItem[] items = {asset, asset, asset, remote};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_RINGTONE};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS,
                Environment.DIRECTORY_RINGTONES};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE};
        String[] names = {"ringtone", "notification sound", "alarm sound", "ringtone"};
        try {
            for (int i = 0; i < items.length; i++) {
                assertEquals(P + "RINGTONE_SET", setAs(items[i], playlist.folder, types[i]).getAction());
                // The three asset copies keep the asset's file name. The remote copy is expected
                // under the last part of its URL path, remote.wav.
                File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), i < 3 ? file : "remote.wav");
                assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
                // Assumes one insert per run, in order, so row i belongs to run i.
                ContentValues row = media.rows.get(i);
                assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
                assertTrue(row.getAsBoolean(flags[i]));
                assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
                // The type's default must point at the row just inserted. For example, when i is 0
                // the expected id is 1.
                assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                        RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
                assertEquals(title + " is now your " + names[i], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        // An ASSET item whose file is not in the folder, so copying it fails.
        AudioItem item = new AudioItem("missing.wav", "Gone", null, AudioItem.TrackType.ASSET);

        Intent result = setAs(item, "Audio159804", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra(P + "ERROR_MESSAGE"));
        assertTrue(media.rows.isEmpty());
        // Nothing set a default earlier in this fresh test environment, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set Gone as your notification sound: "));
    }
}
