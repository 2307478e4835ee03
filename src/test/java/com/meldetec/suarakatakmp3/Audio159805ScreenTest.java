/*
 * Robolectric tests that drive the Audio159805 screen from the home screen. The playlist manager's
 * intents run synchronously on freshly built services, the player's start intents go to a player
 * bound before each test, and the main looper is idled between steps so broadcasts and posted work
 * land. The first test follows the list from LOAD through expansion, playback, refresh and track
 * info; the second breaks the asset folder and prepares the progress dialog with nothing pending
 * to reach both failure paths.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio159805 as the home screen opens it: its list comes the expandable way, through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio159805ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private ActivityController<Audio159805> controller;

    @Before
    public void setUp() {
        // A fresh bound player for each test; intents meant for it are delivered by runServices.
        audioService = ScreenPath.bindPlayer(3000);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Delivers the intents the screen started: the manager handles its own, the bound player the others. */
    private void runServices() {
        idle();
        // Each pass idles first, so broadcasts and posted work from the last intent run and may
        // start more services, which the loop then picks up; it ends when none is queued. Intents
        // for any other service are taken off the queue and dropped.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The manager is built and its onHandleIntent called directly, so its work runs on the
            // test thread rather than on an IntentService worker.
            if (sent.getComponent().getClassName().equals(Audio159805_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio159805_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
            else if (sent.getComponent().getClassName().equals(AudioService.class.getName()))
                audioService.onStartCommand(sent, 0, 1);
        }
    }

    private Audio159805 openFromHome() {
        controller = ScreenPath.openFromHome(Audio159805.class, 1);
        return controller.get();
    }

    private static RecyclerView list(Audio159805 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A measure and layout pass at 320×400 makes the RecyclerView create its child rows;
        // without it getChildAt would find none.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 400);
        return recycler;
    }

    private static String rowTitle(Audio159805 screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static MenuItem refreshItem(Audio159805 screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Long-presses the row, chooses Track info, and waits for dialog 2 (the info task runs on its own thread). */
    private static void trackInfo(Audio159805 screen, int row) throws InterruptedException {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        // Polls up to 500 times, 10 ms apart (about 5 s), until the latest dialog has a
        // title_text; on timeout it returns quietly and the caller's assertions fail.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static TextView infoView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void listArrivesThroughTheManagerPlaysRefreshesAndShowsTrackInfo() throws InterruptedException {
        Audio159805 screen = openFromHome();
        assertEquals("Audio159805", screen.getTitle().toString());
        // The adapter is set only once the manager's answer arrives, so null here shows no list
        // was built when the screen opened.
        assertNull("no list before the manager answers", list(screen).getAdapter());

        // LOAD finds no saved list, so the screen asks for EXPAND and shows the spinner meanwhile
        Intent load = shadowOf(app).getNextStartedService();
        assertTrue(load.getAction().endsWith("Audio159805.PlaylistManager.action.LOAD"));
        // LOAD is run by hand, apart from runServices, so the spinner can be checked while EXPAND
        // is still queued.
        Robolectric.buildService(Audio159805_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertNotNull("spinner while expanding", refreshItem(screen).getActionView());
        runServices();
        assertNull(refreshItem(screen).getActionView());
        // Rows are 0-based: rows 0 and 2 are the first and last of the three tracks.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Suara Katak 1", rowTitle(screen, 0));
        assertEquals("Suara Katak 3", rowTitle(screen, 2));
        assertEquals(PlaylistStatus.SAVED, Audio159805_PlaylistManager.readStatus(screen));

        // a tapped track plays through the service
        list(screen).getChildAt(1).performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Suara Katak 2", audioService.getNowPlayingText());
        assertEquals("Suara Katak 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Refresh expands the list again; the service follows the new list
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refreshItem(screen).getActionView());
        runServices();
        assertNull(refreshItem(screen).getActionView());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // Identity, not equality: after the refresh the service holds the very playlist object the
        // manager now serves.
        assertTrue(audioService.getPlaylist() == Audio159805_PlaylistManager.getCurrentPlaylist());

        // Track info: progress dialog, then the asset's info in dialog 2
        trackInfo(screen, 0);
        assertEquals("Suara Katak 1", infoView(R.id.title_text).getText().toString());
        assertEquals("Frog calls, read from a bundled list.", infoView(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        ScreenPath.serviceDiesThenTheUserLeaves(controller);
    }

    @Test
    public void trackInfoFailuresShowTheFallbackDialogOrTheToast() throws InterruptedException {
        Audio159805 screen = openFromHome();
        // Unlike the first test, LOAD and EXPAND are both run here by runServices.
        runServices();
        // an asset that cannot be opened: Audio159805_TrackInfoFallback shows title and description only
        Audio159805_PlaylistManager.getCurrentPlaylist().folder = "missing";
        // Row 2 is the third track; its asset path is now built from a folder that does not exist.
        trackInfo(screen, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Suara Katak 3", infoView(R.id.title_text).getText().toString());
        // The fallback has no tags, so the artist row is hidden while the description still shows.
        assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, infoView(R.id.description_text).getVisibility());

        // the progress dialog prepared with no pending track: Audio159805_TrackInfoError closes it with a toast
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 is removed from the screen, not only dismissed, so none is kept under its id.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
