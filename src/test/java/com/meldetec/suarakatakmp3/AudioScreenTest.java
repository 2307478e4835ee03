/*
 * Drives Audio159804, opened from the home screen, against a playback service that the test binds
 * and feeds by hand. deliverToService() moves each start intent meant for AudioService into
 * onStartCommand and then drains the main looper. Other started services, such as
 * SetRingtoneService, are left for nextRingtoneRequest() to find. Asset metadata is registered
 * through ShadowMediaMetadataRetriever under keys built from each asset's offset in the apk, and
 * the same transform is installed in setUp. Separate tests cover playback controls, shuffle and
 * repeat persistence, track info for assets and streams, sharing, and the rights and permissions
 * asked before a ringtone is set.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The Robolectric application; start intents and started activities are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never started by the system here; deliverToService() is its only source of start intents.
     */
    private AudioService service;
    /**
     * Set by openScreen(); the tests use it to recreate, stop or destroy the current screen.
     */
    private ActivityController<Audio159804> controller;

    @Before
    public void setUp() {
        // The 5000 passed here lines up with the 0:05 total that the playback test expects.
        service = ScreenPath.bindPlayer(5000);
        // assets are told apart by their offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Reported as mounted for every test, including the ringtone and storage tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Drains only the main looper. Unlike deliverToService(), it does not touch queued service
     * starts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio159804 openScreen() {
        controller = ScreenPath.openFromHome(Audio159804.class, 0);
        return controller.get();
    }

    /** Hands the intents the screen started to the playback service, as the system does. */
    private void deliverToService() {
        // Drains the entire start queue. Intents for other services are dropped here, so a
        // ringtone request made before this call would be lost to nextRingtoneRequest().
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, 1);
        idle();
    }

    /**
     * The child index equals the list position only while all three rows are laid out, which they
     * are on this screen.
     */
    private static View row(Audio159804 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Every control click is followed by delivery, because the screen acts through start intents
     * to the service.
     */
    private void click(Audio159804 screen, int id) {
        screen.findViewById(id).performClick();
        deliverToService();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextMenu(Audio159804 screen, int position, int titleRes) {
        ScreenPath.pickFromContextMenu(row(screen, position), app.getString(titleRes));
        idle();
    }

    /**
     * Passes whatever alert dialog is latest at the moment of the call on to
     * ScreenPath.waitForDialog.
     */
    private AlertDialog waitForDialog() throws InterruptedException {
        return ScreenPath.waitForDialog(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opens the asset only to read its start offset and build the same asset@offset key the
     * transform produces, then closes the descriptor again.
     */
    private void tag(String asset, int key, String value) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()), key, value);
        afd.close();
    }

    @Test
    public void homeEntryOpensTheScreenWithItsTracksAndPlayerBar() {
        Audio159804 screen = openScreen();
        assertEquals(app.getString(R.string.Audio159804_activity_title), screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Suara Katak 2", text(row(screen, 1).findViewById(R.id.row_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
        // Up returns home
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts Activity000 and finishes the screen.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Ends the test through ScreenPath with the service gone before the screen is left.
        ScreenPath.serviceDiesThenTheUserLeaves(controller);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnTheService() {
        Audio159804 screen = openScreen();
        // A tap sends a start intent, so the service only starts playing once deliverToService()
        // has run.
        row(screen, 1).performClick();
        deliverToService();
        assertTrue(service.isPlaying());
        assertTrue(text(screen.findViewById(R.id.track_title)).contains("Suara Katak 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // time and seek bar move
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:05", text(screen.findViewById(R.id.time_total)));
        assertTrue(text(screen.findViewById(R.id.time_current)).startsWith("0:0"));

        // pause: the elapsed time blinks
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        // While paused, half a second of virtual time is enough for the elapsed time to change
        // visibility at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Playing again leaves the elapsed time visible, whichever blink state it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        // From track 2, next moves to track 3 and prev moves back to track 2.
        click(screen, R.id.next);
        assertEquals("Suara Katak 3", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Suara Katak 2", service.getCurrentItem().title);

        // dragging the seek bar seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 3000);

        // Stop is a menu item, not a button, but it still reaches the service through a start
        // intent.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverToService();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersistAcrossARestartOfTheScreen() {
        Audio159804 screen = openScreen();
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // the repeat indicator cycles off → one → all → off
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Leaves repeat on single from the menu before the screen goes away.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        idle();

        // The screen is destroyed and opened again, so the checked menu items can only come from
        // persisted state.
        controller.pause().stop().destroy();
        Audio159804 again = openScreen();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        // The menu is prepared explicitly so that the checked states are set before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndDescriptionAndHidesEmptyFields() throws Exception {
        String asset = "Audio159804/katak_1.wav";
        // Only mime type, duration and artist are tagged, so the album heading and the year field
        // stay hidden.
        tag(asset, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        tag(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Katak");
        Audio159804 screen = openScreen();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        AlertDialog info = waitForDialog();
        assertTrue(info.isShowing());
        assertEquals("Suara Katak 1", text(info.findViewById(R.id.title_text)));
        assertEquals("Katak", text(info.findViewById(R.id.artist_text)));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Frog call number 1.", text(info.findViewById(R.id.description_text)));

        // rotation keeps the dialog and the list
        controller.recreate();
        idle();
        AlertDialog kept = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(kept.isShowing());
        assertEquals("Katak", text(kept.findViewById(R.id.artist_text)));
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void anUnreadableAssetShowsAnAlert() throws Exception {
        // The message is the extractor-is-null string with the track title filled in.
        Audio159804 screen = openScreen();   // no tags registered: the retriever finds no extractor
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        AlertDialog alert = waitForDialog();
        assertEquals(app.getString(R.string.sr_reader_log_extractor_is_null, "Suara Katak 3"),
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void shareSendsTheListeningToTextWithTheTracksParts() {
        Audio159804 screen = openScreen();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The three parts are joined with commas inside parentheses after the title. Track 2 has
        // none of them, so its text below ends at the title.
        item.artist = "Katak";
        item.album = "Sawah";
        item.year = "2020";
        contextMenu(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Suara Katak 1 (Katak, Sawah, 2020)", sent.getStringExtra(Intent.EXTRA_TEXT));

        // the options menu shares what plays
        row(screen, 1).performClick();
        deliverToService();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Suara Katak 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Even after the row is tapped and delivered, this menu item gives the no_current_track
        // toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private AppOpsManager appOps() {
        return app.getSystemService(AppOpsManager.class);
    }

    /**
     * Pops started services until one for SetRingtoneService appears, dropping any others, and
     * returns null once the queue is empty.
     */
    private Intent nextRingtoneRequest() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    @Test
    public void settingASoundAsksForTheRightsThenStartsTheRingtoneService() {
        // MODE_ERRORED denies the right to write system settings, which sends the ringtone request
        // down the confirm-dialog path.
        appOps().setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio159804 screen = openScreen();
        // no right to write settings: confirm, then the system's settings screen
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this package through a package: data uri.
        assertEquals("package:com.meldetec.suarakatakmp3", settings.intent.getDataString());
        // the user allows it; then the storage permission is asked
        appOps().setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The right is granted before the result arrives, so the screen moves on to ask for
        // storage.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is started while the storage request is still open.
        assertNull(nextRingtoneRequest());
        // Only the granted result triggers the ringtone service, carrying the ringtone type and
        // the row's item.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Suara Katak 1", ((AudioItem) set.getParcelableExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void theStoragePermissionsBranches() {
        Audio159804 screen = openScreen();
        // the system asks for a rationale: declining it sets nothing
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(nextRingtoneRequest());
        // already granted: the service is started at once
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.meldetec.suarakatakmp3.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Audio159804", set.getStringExtra("com.meldetec.suarakatakmp3.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Port 0 picks a free port. asked counts every request to the status page, and down sits
        // in an array so the handler lambda can switch it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        boolean[] down = {false};
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            if (down[0]) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            // the status page is served to browsers only
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // The comma fields are asserted below as listeners 12 with 9 in parentheses, peak 40,
            // max 100 and bitrate 128, followed by the song text shown under the title.
            byte[] body = "<html><body>12,1,40,100,9,128,Katak - Malam</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio159804 screen = openScreen();
            AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
            item.type = AudioItem.TrackType.STREAM;
            // The handler serves only /7.html, so the status page is fetched from the stream's
            // host and port, not from its own path.
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            AlertDialog info = waitForDialog();
            String nl = System.getProperty("line.separator");
            assertEquals("Suara Katak 1" + nl + nl + "Katak - Malam", text(info.findViewById(R.id.title_text)));
            assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            assertEquals("Status: online" + nl + "Listeners: 12 (9)" + nl + "Peak listeners: 40" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info.findViewById(R.id.shoutcast_text)));

            // a server that answers with an error is recorded, and its page is not asked for again
            down[0] = true;
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            // Waits up to about five seconds for the getting-info dialog to go away once the
            // failed lookup has finished.
            for (int i = 0; i < 500 && shadowOf(screen).getDialogById(Audio159804.DIALOG_GETTING_TRACK_INFO) != null; i++) {
                Thread.sleep(10);
                idle();
            }
            int before = asked.get();
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            // Because the failed server was recorded, the third lookup shows its result at once,
            // with no progress dialog and no new request.
            assertNull("shown at once", shadowOf(screen).getDialogById(Audio159804.DIALOG_GETTING_TRACK_INFO));
            assertEquals(before, asked.get());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
