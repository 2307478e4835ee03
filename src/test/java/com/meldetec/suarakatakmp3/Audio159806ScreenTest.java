/*
 * Robolectric tests of the Audio159806 screen opened from home: playback through a player bound
 * before each test, track info built from metadata registered on the shadow retriever, the share
 * text, and the two ways the track-info lookup fails. Assets are matched to registered metadata by
 * their offset; breaking a track points its uri at a missing asset, which sends the lookup to the
 * screen's fallback dialog or, once the screen is recreated, to the error toast.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio159806 as the app opens it, its own track-info fallback and error tasks, and its share text's order. */
@RunWith(RobolectricTestRunner.class)
public class Audio159806ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio159806> controller;

    @Before
    public void setUp() {
        // Maps a file-descriptor data source to "asset@" plus its offset, the same key the first
        // test builds from openFd, so metadata added for that key is what the retriever finds when
        // the asset is opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = ScreenPath.bindPlayer(5000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher, then the screen's entry (the third) on the home screen. */
    private Audio159806 openScreen() {
        controller = ScreenPath.openFromHome(Audio159806.class, 2);
        return controller.get();
    }

    private static View row(Audio159806 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-presses a row and picks an entry from its context menu (the looper is not run after). */
    private void contextMenu(Audio159806 screen, int position, int titleRes) {
        ScreenPath.pickFromContextMenu(row(screen, position), app.getString(titleRes));
    }

    /** A bundled asset the track points at that cannot be opened. */
    private static void breakAsset(Audio159806 screen, int position) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(position).uri = "missing.wav";
    }

    @Test
    public void homeEntryOpensTheScreenATrackPlaysAndTrackInfoShowsItsTags() throws Exception {
        // The key comes from the real offset of katak_1.wav; an offset of 1234, for example, gives
        // "asset@1234".
        AssetFileDescriptor afd = app.getAssets().openFd("Audio159806/katak_1.wav");
        DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        // MIME type and duration must both be present, or TrackInfo.read returns
        // RESULT_EXTRACTOR_NULL or RESULT_DURATION_NULL before reading any tag; only the artist is
        // added, so album and year stay null.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Katak");
        Audio159806 screen = openScreen();
        assertEquals(app.getString(R.string.Audio159806_activity_title), screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());

        row(screen, 1).performClick();
        // Only the player's intents are delivered; any other started service is taken off the
        // queue and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertTrue(text(screen.findViewById(R.id.track_title)).contains("Suara Katak 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // Taken before idle(), while the context menu is still the latest alert dialog, and handed
        // to waitForDialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        AlertDialog info = ScreenPath.waitForDialog(menu);
        assertTrue(info.isShowing());
        assertEquals("Suara Katak 1", text(info.findViewById(R.id.title_text)));
        assertEquals("Katak", text(info.findViewById(R.id.artist_text)));
        assertEquals("Frog call number 1.", text(info.findViewById(R.id.description_text)));
        ScreenPath.serviceDiesThenTheUserLeaves(controller);
    }

    @Test
    public void shareTextPutsTheAlbumBeforeTheArtist() {
        Audio159806 screen = openScreen();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The tags are set on the item the adapter returns, and the share built afterwards reads
        // them.
        item.artist = "Katak";
        item.album = "Sawah";
        item.year = "2020";
        contextMenu(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Suara Katak 1 (Sawah, Katak, 2020)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // a track with neither title nor uri: the app's name
        item.title = "";
        item.uri = "";
        contextMenu(screen, 0, R.string.audio_context_menu_share);
        // getNextStartedActivity removes the intent it returns, so this check reads the second
        // share, not the first.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        Audio159806 screen = openScreen();
        // Row 2 is the third track; its uri now names a missing asset.
        breakAsset(screen, 2);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        // The fallback is queued on the main looper, so one idle pass shows it.
        idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Suara Katak 3", text(info.findViewById(R.id.title_text)));
        // With no tags the artist row is hidden, while the playlist's title and description still
        // show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Frog call number 3.", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void aRotationBeforeTheLookupEndsLeavesNoItemAndTellsTheUser() {
        Audio159806 screen = openScreen();
        breakAsset(screen, 0);
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);   // dialog 3 shows; its fallback is still queued
        controller.recreate();
        // the framework shows the saved dialog 3 again on the new screen (Robolectric restores no managed dialogs)
        controller.get().showDialog(3);
        // The new screen has no pending track, so preparing dialog 3 ends in the error toast
        // instead of a lookup.
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The error toast is the long kind.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
