/*
 * Drives Audio159807 as the home screen opens it, with the playback service bound inside the test
 * and handed its start intents by hand. setUp binds the player, opens the screen and drains the
 * main looper. After each action, idle() repeats that draining so that intents meant for
 * AudioService reach it in the order they were sent. The track-info lookup runs off the main
 * thread, so trackInfoDialog() alternates short sleeps with idle() until the result dialog
 * appears. The failure test serves a refusing status page from a local HttpServer on a free port.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

/** Audio159807 as the home screen opens it: play a track, then its track info and the info's failure paths. */
@RunWith(RobolectricTestRunner.class)
public class Audio159807ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started by ScreenPath.bindPlayer. The system never delivers start intents to it here; idle()
     * does.
     */
    private AudioService service;
    private Audio159807 screen;
    /**
     * Kept so the first test can hand the running screen to
     * ScreenPath.serviceDiesThenTheUserLeaves.
     */
    private ActivityController<Audio159807> controller;

    /**
     * The player is bound before the screen opens, so each test begins with the service in place
     * and the first round of intents already handled.
     */
    @Before
    public void openFromTheHomeScreen() {
        service = ScreenPath.bindPlayer(60000);
        controller = ScreenPath.openFromHome(Audio159807.class, 3);
        screen = controller.get();
        idle();
    }

    /**
     * Delivering a start intent can post more main-looper work or start another service, so the
     * loop runs until no start intent is left. Intents for any other service are taken off the
     * queue and dropped. Every delivery reuses start id 1.
     */
    private void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null && AudioService.class.getName().equals(started.getComponent().getClassName()))
                service.onStartCommand(started, 0, 1);
        } while (started != null);
    }

    /** Waits for the track-info dialog (dialog 2) while the info task runs in the background. */
    private View trackInfoDialog() throws InterruptedException {
        // Allows at most 500 rounds of 10 ms, about five seconds. The dialog is recognised by its
        // title_text view, not by its id.
        for (int i = 0; i < 500; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null)
                return latest.getWindow().getDecorView();
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("no track-info dialog");
    }

    /**
     * The id must name a TextView in root; otherwise the cast or the lookup throws.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playsATrackAndShowsItsInfo() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio159807_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio159807_track_descriptions);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows are picked by child index below, which matches the position only while all three
        // rows are laid out.
        assertEquals(3, list.getAdapter().getItemCount());

        list.getChildAt(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // this screen blinks the elapsed time while playing
        View time = screen.findViewById(R.id.time_current);
        // Half a second of virtual time is enough for at least one toggle. Only the change is
        // checked, not which state it lands in.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        // A long press opens the context menu as an AlertDialog whose first entry must be track
        // info.
        list.getChildAt(2).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        View info = trackInfoDialog();
        assertEquals(titles[2], text(info, R.id.title_text));
        assertEquals(descriptions[2], text(info, R.id.description_text));
        // The item is not a stream, so the station-status field stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ScreenPath.serviceDiesThenTheUserLeaves(controller);
    }

    @Test
    public void sharingATrackWithNeitherTitleNorUriNamesTheApp() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // With both the title and the uri blank, the share text falls back to the app name inside
        // listening_to.
        item.title = "";
        item.uri = "";
        ScreenPath.pickFromContextMenu(list.getChildAt(0), app.getString(R.string.audio_context_menu_share));
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoFailuresShowWhatTheScreenKnows() throws Exception {
        // an asset that cannot be opened: the item's own title and description
        screen.gettingTrackInfo = new AudioItem("missing.wav", "Gone", "Not bundled", AudioItem.TrackType.ASSET);
        // Showing dialog 3 starts the lookup for whatever item gettingTrackInfo holds at that
        // moment.
        screen.showDialog(3);
        View info = trackInfoDialog();
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // a station whose status page is refused: title only, and the url is marked bad
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
            screen.gettingTrackInfo = new AudioItem(url, "Radio", "Live", AudioItem.TrackType.STREAM);
            screen.showDialog(3);
            info = trackInfoDialog();
            assertEquals("Radio", text(info, R.id.title_text));
            // The failed lookup records the stream's url as lastBadHtml.
            assertEquals(url, screen.lastBadHtml);
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            station.stop(0);
        }
        // nothing left to look up: the progress dialog goes with a toast
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
