/*
 * Exercises the Audio159804 to Audio159807 playlist manager services and the Playlist model
 * beneath them. setUp starts a loopback HttpServer that serves one ready M3U list and one slow
 * list, which blocks until release is counted down. It also registers a receiver that keeps every
 * manager broadcast in got. The tests send manager intents, then await pumps the main looper until
 * the answering broadcast appears, and each test reads the status the manager stored. tearDown
 * releases the slow handler before stopping the server.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The four playlist managers driven by their intents as the screens send them, and the model's rules under them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.meldetec.suarakatakmp3.";
    /**
     * The Audio159804 file that saveStamped writes and load reads back.
     */
    private static final String FILE = "Audio159804_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every manager broadcast received, kept in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Counted down once the slow handler is entered, so the cancel test knows the request is in
     * flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until it is counted down or 5 s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The list holds one relative entry, resolved against the list's URL, and one absolute
        // URL; its EXTINF line gives the first entry its title.
        server.createContext("/list.m3u", ex -> answer(ex, "#EXTM3U\n#EXTINF:12,Remote one\none.mp3\nhttps://elsewhere.test/two.mp3\n"));
        server.createContext("/slow.m3u", ex -> {
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread's owner can still see it.
                Thread.currentThread().interrupt();
            }
            answer(ex, "late.mp3\n");
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Five broadcast names for each of the suffixes 04 to 07, twenty actions in all.
        for (String nn : "04 05 06 07".split(" "))
            for (String b : "PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED ERROR".split(" "))
                filter.addAction(P + "Audio1598" + nn + ".PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler that is still waiting finish.
        release.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        // The length is the byte count, not the char count, so the declared content length matches
        // the body.
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        } catch (IOException ignored) {
            // the expander hung up (cancelled)
        }
    }

    /**
     * Runs one start command with start id 1; file may be null, as it is for CANCEL.
     */
    private <T extends Service> ServiceController<T> start(Class<T> cls, String nn, String action, String file) {
        Intent intent = new Intent(P + "Audio1598" + nn + ".PlaylistManager.action." + action, null, app, cls)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Polls the main looper until the manager has sent this broadcast. */
    private Intent await(String nn, String broadcast) throws InterruptedException {
        String action = P + "Audio1598" + nn + ".PlaylistManager.broadcast." + broadcast;
        // Between passes it sleeps 10 ms, because the broadcast may be posted only after an idle
        // pass returns; it gives up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Older broadcasts match too, so callers clear got when a previous one could answer.
            for (Intent i : got)
                if (i.getAction().equals(action))
                    return i;
        }
        throw new AssertionError("no " + action + " in " + got);
    }

    /**
     * An expander holding only the playlist name of manager nn, with no tracks loaded.
     */
    private static Playlist.PlaylistExpander skeleton(Context context, String nn) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio1598" + nn + "/playlist_630083_417767_1598" + nn;
        return expander;
    }

    /** EXPAND with save, as the screen sends it, then LOAD of the file it saved. */
    private <T extends Service> void roundTrip(Class<T> cls, String nn, Consumer<Playlist> set, Supplier<Playlist> get,
                                               Supplier<PlaylistStatus> status, String firstTitle) throws Exception {
        Playlist.PlaylistExpander expander = skeleton(app, nn);
        // Installs the skeleton as the manager's current playlist before expanding.
        set.accept(expander.build());
        String file = "Audio1598" + nn + "_playlist.json";
        Intent expand = new Intent(P + "Audio1598" + nn + ".PlaylistManager.action.EXPAND", null, app, cls)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Resource ids are looked up by name. For example, nn "05" with "files" gives
        // Audio159805_track_files.
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
            expand.putExtra(P + "PlaylistManager.extra." + extra[0] + "_RES_ID",
                    app.getResources().getIdentifier("Audio1598" + nn + "_track_" + extra[1], "array", app.getPackageName()));
        Robolectric.buildService(cls, expand).create().startCommand(0, 1);
        // The expanded playlist's id equals the skeleton's name.
        assertEquals("Audio1598" + nn + "/playlist_630083_417767_1598" + nn,
                await(nn, "PLAYLIST_EXPANDED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        await(nn, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status.get());
        // Clears the manager's playlist, so the one loaded next has to come from the file.
        set.accept(null);

        start(cls, nn, "LOAD", file);
        await(nn, "PLAYLIST_LOADED");
        // A successful LOAD turns the stored status to FRESH.
        assertEquals(PlaylistStatus.FRESH, status.get());
        Playlist loaded = get.get();
        assertEquals(3, loaded.size());
        assertEquals(firstTitle, loaded.getItem(0).title);
        assertTrue(loaded.getItem(2).isAsset());
        // folder equals the part of the playlist name before the slash, for example Audio159804.
        assertEquals("Audio1598" + nn, loaded.folder);
        // Clears got, so the next manager's round trip cannot match these broadcasts in await.
        got.clear();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        // The managers name their accessors differently, so each passes its own setter, getter and
        // status reader.
        roundTrip(Audio159804_PlaylistManager.class, "04", Audio159804_PlaylistManager::setCurrentPlaylist,
                Audio159804_PlaylistManager::getCurrentPlaylist, () -> Audio159804_PlaylistManager.readStatus(app), "Suara Katak 1");
        // Audio159805's arrays hold one expandable entry: the bundled M3U naming its three tracks.
        roundTrip(Audio159805_PlaylistManager.class, "05", Audio159805_PlaylistManager::setCurrentPlaylist,
                Audio159805_PlaylistManager::getCurrentPlaylist, () -> Audio159805_PlaylistManager.readStatus(app), "Suara Katak 1");
        roundTrip(Audio159806_PlaylistManager.class, "06", Audio159806_PlaylistManager::setCurrentPlaylist,
                Audio159806_PlaylistManager::getCurrentPlaylist, () -> Audio159806_PlaylistManager.getStoredStatus(app), "Suara Katak 1");
        roundTrip(Audio159807_PlaylistManager.class, "07", Audio159807_PlaylistManager::setPlaylist,
                Audio159807_PlaylistManager::getPlaylist, () -> Audio159807_PlaylistManager.readStatus(app), "Suara Katak 1");
        // For Audio159805, the second track comes from the bundled M3U entry.
        assertEquals("katak_2.wav", Audio159805_PlaylistManager.getCurrentPlaylist().getTrackUri(1));
    }

    /**
     * Every case here expects a failed load; the STATUS extra must name the status the manager
     * stored.
     */
    private PlaylistStatus load(long maxAge) throws InterruptedException {
        Intent intent = new Intent(P + "Audio159804.PlaylistManager.action.LOAD", null, app, Audio159804_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        got.clear();
        Robolectric.buildService(Audio159804_PlaylistManager.class, intent).create().startCommand(0, 1);
        Intent answer = await("04", "PLAYLIST_NOT_LOADED");
        assertEquals(Audio159804_PlaylistManager.readStatus(app).name(), answer.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        return Audio159804_PlaylistManager.readStatus(app);
    }

    /**
     * Writes through PlaylistLoader directly, bypassing the manager, so the test controls the
     * file's age.
     */
    private void saveStamped(long timestamp) throws IOException {
        Playlist playlist = skeleton(app, "04").build();
        playlist.timestamp = timestamp;
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
    }

    @Test
    public void loadTellsMissingStaleFutureAndMalformedFiles() throws Exception {
        // Nothing has been stored yet.
        assertEquals(PlaylistStatus.UNKNOWN, Audio159804_PlaylistManager.readStatus(app));
        // No file exists; 86400000 ms is a one-day maximum age.
        assertEquals(PlaylistStatus.NOT_FOUND, load(86400000L));
        // 25 h old against the 24 h limit gives STALE.
        saveStamped(System.currentTimeMillis() - 25 * 3600000L);
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        // A stamp one hour in the future also counts as STALE.
        saveStamped(System.currentTimeMillis() + 3600000L);
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        // A malformed file is a load error.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON: the value after timestamp is missing.
            out.write("{\"timestamp\": ".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load(86400000L));
        // A stale file is still given back when the age check is off (max age 0), and the stamp survives the save.
        long stamp = System.currentTimeMillis() - 25 * 3600000L;
        saveStamped(stamp);
        Intent intent = new Intent(P + "Audio159804.PlaylistManager.action.LOAD", null, app, Audio159804_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Robolectric.buildService(Audio159804_PlaylistManager.class, intent).create().startCommand(0, 1);
        await("04", "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio159804_PlaylistManager.readStatus(app));
        // The timestamp comes back from the file unchanged.
        assertEquals(stamp, Audio159804_PlaylistManager.getCurrentPlaylist().timestamp);
    }

    @Test
    public void expandableEntriesAreReadFromTheBundledListAndFromAUrl() {
        // Loopback address plus the port the server was given.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Type "" marks a plain track and "list" marks an entry expanded by fetching the list,
        // giving 1 + 2 = 3 items.
        Playlist remote = skeleton(app, "04").expand(new String[] {"first.wav", base + "/list.m3u"},
                new String[] {"First", "List"}, new String[] {"d1", "d2"}, new String[] {"", "list"}).build();
        assertEquals(3, remote.size());
        // one.mp3 is resolved against the list URL's directory.
        assertEquals(base + "/one.mp3", remote.getTrackUri(1));
        assertEquals("Remote one", remote.getItem(1).title);
        // The items fetched from the list can be downloaded; the plain local file cannot.
        assertTrue(remote.getItem(2).isDownloadable() && !remote.getItem(0).isDownloadable());
        // The server has no such list, so build returns null.
        assertNull(skeleton(app, "04").expand(new String[] {base + "/missing.m3u"}, new String[] {"x"}, new String[] {"x"},
                new String[] {"list"}).build());
        // isExpandable looks at the type and file arrays: Audio159805 holds an expandable entry,
        // and Audio159804 holds none.
        assertTrue(Playlist.isExpandable(app, R.array.Audio159805_track_types, R.array.Audio159805_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio159804_track_types, R.array.Audio159804_track_files));
    }

    @Test
    public void cancelStopsARunningExpansionAndTheManagerReportsIt() throws Exception {
        Playlist.PlaylistExpander expander = skeleton(app, "04").expand(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"},
                new String[] {"Slow"}, new String[] {"d"}, new String[] {"list"});
        // Starts non-null, so a null afterwards proves build returned null.
        Playlist[] built = {new Playlist()};
        // build blocks in the slow request, so it runs on its own thread.
        Thread worker = new Thread(() -> built[0] = expander.build());
        // expand alone already marks the expander as started, before build.
        assertTrue(expander.isStarted());
        worker.start();
        // Waits until the request reaches the server, so cancel hits a running fetch.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        worker.join(5000);
        // A cancelled build yields null and leaves the expander no longer running.
        assertNull(built[0]);
        assertTrue(expander.isCancelled() && !expander.isRunning());

        // Through each manager: a CANCEL turns the next EXPAND into one CANCELLED_EXPANDING error.
        cancelThenExpand(Audio159804_PlaylistManager.class, "04", Audio159804_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio159805_PlaylistManager.class, "05", Audio159805_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio159806_PlaylistManager.class, "06", Audio159806_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio159807_PlaylistManager.class, "07", Audio159807_PlaylistManager::setPlaylist);
    }

    private <T extends Service> void cancelThenExpand(Class<T> cls, String nn, Consumer<Playlist> set) throws InterruptedException {
        // Gives the manager a skeleton playlist before the cancel.
        set.accept(skeleton(app, nn).build());
        // CANCEL arrives while no expansion is running; the EXPAND that follows, start id 2 on the
        // same controller, carries no resource ids.
        ServiceController<T> manager = start(cls, nn, "CANCEL", null);
        manager.withIntent(new Intent(P + "Audio1598" + nn + ".PlaylistManager.action.EXPAND", null, app, cls)).startCommand(0, 2);
        // a SAVE queued behind it answers once the EXPAND has sent all it sends
        manager.withIntent(new Intent(P + "Audio1598" + nn + ".PlaylistManager.action.SAVE", null, app, cls)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "cancelled.json")).startCommand(0, 3);
        await(nn, "PLAYLIST_SAVED");
        // Collects the STATUS of this manager's ERROR broadcasts; exactly one,
        // CANCELLED_EXPANDING, is expected.
        List<String> errors = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().endsWith(nn + ".PlaylistManager.broadcast.ERROR"))
                errors.add(i.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals(Collections.singletonList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
        // Clears got so the next manager's ERROR broadcasts are counted alone.
        got.clear();
    }

    @Test
    public void movesFollowThePlayOrderUnderEachRepeatMode() {
        Playlist list = skeleton(app, "04").loadResources(app, R.array.Audio159804_track_files, R.array.Audio159804_track_titles,
                R.array.Audio159804_track_descriptions, R.array.Audio159804_track_types).build();
        list.repeatMode = Playlist.RepeatMode.OFF;
        // A freshly built playlist starts at index 0.
        assertEquals(0, list.getCurrentIndex());
        // Under OFF, -1 means no move: previous from the first track and automatic next from the
        // last both give -1, and the index stays put.
        assertEquals(-1, list.movePrevious());
        assertEquals(1, list.moveNext(Playlist.PlaylistSource.MANUAL));
        assertEquals(2, list.moveNext(Playlist.PlaylistSource.AUTOMATIC));
        assertEquals(-1, list.moveNext(Playlist.PlaylistSource.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an automatic move; a manual next still goes from 2 to 0.
        assertEquals(2, list.moveNext(Playlist.PlaylistSource.AUTOMATIC));
        assertEquals(0, list.moveNext(Playlist.PlaylistSource.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
        assertEquals(2, list.movePrevious());
        assertEquals(0, list.moveNext(Playlist.PlaylistSource.AUTOMATIC));

        // Shuffled: the moves visit every track once in the shuffle order, which a copy of the list shares only when shuffled alike.
        Playlist copy = skeleton(app, "04").loadResources(app, R.array.Audio159804_track_files, R.array.Audio159804_track_titles,
                R.array.Audio159804_track_descriptions, R.array.Audio159804_track_types).build();
        // Same content and order, yet two distinct objects.
        assertTrue(list.hasSameOrderAs(copy) && list.matches(copy) && list != copy);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until the order differs from the copy's plain order.
        do {
            list.shuffle();
        } while (list.hasSameOrderAs(copy));
        boolean[] seen = new boolean[3];
        int start = list.getCurrentIndex();
        // Three manual moves visit each index once and come back to the start.
        for (int i = 0; i < 3; i++)
            seen[list.moveNext(Playlist.PlaylistSource.MANUAL)] = true;
        assertEquals(start, list.getCurrentIndex());
        assertTrue(seen[0] && seen[1] && seen[2]);
        int next = list.moveNext(Playlist.PlaylistSource.MANUAL);
        // previous undoes a next, and the next move lands on the same track again.
        assertEquals(start, list.movePrevious());
        assertEquals(next, list.moveNext(Playlist.PlaylistSource.MANUAL));
    }
}
