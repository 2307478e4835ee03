/*
 * Drives AudioService and SoundboardService under Robolectric the way a screen does. setUp
 * registers a receiver that records every playback broadcast in got. bind reaches the service
 * through its binder and hands it the Audio159804 playlist. start delivers each action as a start
 * command and then drains the main looper, so the broadcasts and player callbacks it triggers have
 * run before the asserts. Every test calls bind before start, because start reads service and
 * controller. Playback time moves only through the looper's fake clock, in idleFor and
 * finishTrack.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback services bound and started as a screen does it, on the bundled tracks of Audio159804. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names; the receiver strips P +
     * "broadcast." so that got holds short names.
     */
    private static final String P = "com.meldetec.suarakatakmp3.";
    /**
     * Soundboard actions are written out in full rather than asked of the service, so the tests
     * also pin these literal action names.
     */
    private static final String SB = P + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts received, as "NAME" or "STATE_CHANGED:State". */
    private final List<String> got = new ArrayList<>();
    /**
     * Message from the latest ERROR broadcast; it stays null until one arrives.
     */
    private String errorMessage;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Incremented before each command, so every start command gets a distinct start id as the
     * system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the 1100 ms in
        // finishTrack always reaches completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // The order in which these five broadcasts arrive is what several tests compare against.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent that carries categories only matches a filter listing all of them, so this
        // keeps broadcasts tagged with CATEGORY_DEFAULT from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, P + "broadcast.STATE_CHANGED" with a state extra of "Playing" is
                // stored as "STATE_CHANGED:Playing".
                String name = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                got.add(state == null ? name : name + ":" + state);
                if (name.equals("ERROR")) {
                    errorMessage = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
            }
        }, filter);
    }

    /** Binds as the screens do and hands the service the screen's playlist. */
    private void bind(Class<? extends AudioService> cls) {
        // START action with player type 0, as the screens bind.
        Intent bindIntent = new Intent(P + "audio.action.START", null, app, cls).putExtra(P + "extra.PLAYER_TYPE", 0);
        // Only create runs here; onStartCommand runs later, once for each start call.
        controller = Robolectric.buildService(cls, bindIntent).create();
        // Takes the instance from the binder's serviceReference, so the tests act on the object a
        // bound screen would hold.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceReference.get();
        // Kept in a field so tests can compare items and set modes on the very playlist the
        // service holds.
        playlist = buildPlaylist();
        service.setPlaylist(playlist);
    }

    /**
     * Loads the four Audio159804 arrays (files, titles, descriptions, types) under the same name
     * the Audio159804 manager gives its playlist.
     */
    private Playlist buildPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio159804/playlist_630083_417767_159804";
        return expander.loadResources(app, R.array.Audio159804_track_files, R.array.Audio159804_track_titles,
                R.array.Audio159804_track_descriptions, R.array.Audio159804_track_types).build();
    }

    /**
     * TRACK_INDEX is added only when given, so a null index drives the service's no-index path;
     * data carries the URL for the URL action.
     */
    private void start(String action, Integer trackIndex, Uri data) {
        Intent intent = new Intent(action, data, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", (int) trackIndex);
        }
        // withIntent replaces the controller's intent, so each command sees its own action and
        // extras.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Draining the looper runs the posted state changes, so the asserts after start see the
        // settled state.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (the media are 1000 ms long). */
    private void finishTrack() {
        // The 100 ms past the end makes sure the completion callback, and any next track it
        // starts, have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private String notificationText() {
        // Reads the text line of the last foreground notification through its "android.text"
        // extra.
        return shadowOf(service).getLastForegroundNotification().extras.getString("android.text");
    }

    @Test
    public void playPauseNextPreviousStop() {
        bind(AudioService.class);
        start(service.getPlayAction(), 0, null);
        String title = playlist.getItem(0).title;
        // Preparing always comes before Playing, after the track and text changes.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), got);
        assertEquals(title, service.getNowPlayingText());
        assertTrue(notificationText().startsWith(title));
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // Plays 300 ms so the pause position is measurably past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        start(service.getPauseAction(), null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int pausedAt = service.getCurrentPosition();
        playlist = buildPlaylist(); // a screen hands on an equal playlist it rebuilt: the paused track resumes
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0, null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(pausedAt >= 300);
        // The track resumes rather than restarts: no fake time passed between pause and play, so
        // the position equals pausedAt exactly.
        assertEquals(pausedAt, service.getCurrentPosition());

        // Clearing got makes index 0 the first broadcast the skip causes.
        got.clear();
        start(service.getSkipAction(), null, null);
        assertEquals("TRACK_CHANGED", got.get(0));
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        start(service.getRewindAction(), null, null);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        // Rewinding from the second track goes back to the first and keeps playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        got.clear();
        start(service.getStopAction(), null, null);
        // Stop sends no TRACK_CHANGED, and it releases the player, leaving the field null.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Stopped"), got);
        assertNull(service.player);
    }

    @Test
    public void soundboardDoesEachOfItsActions() {
        // Each soundboard action is sent in turn, and state carries over from one step to the
        // next.
        bind(SoundboardService.class);
        start(SB + "PLAY", 0, null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getCurrentPosition() >= 500);
        start(SB + "PLAY", 0, null); // a sound played again restarts from 0
        assertEquals(0, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        start(SB + "PAUSE", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        start(SB + "PLAY_IF_PAUSED", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        start(SB + "PAUSE_IF_PLAYING", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        start(SB + "SKIP", null, null);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        start(SB + "REWIND", null, null);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        start(SB + "URL", null, Uri.parse("http://127.0.0.1/sound.mp3"));
        // A URL play leaves no current playlist item and shows the URL itself as the now-playing
        // text.
        assertNull(service.getCurrentItem());
        assertEquals("http://127.0.0.1/sound.mp3", service.getNowPlayingText());
        // The URL source counts as streaming and starts playing at once.
        assertTrue(service.isStreaming() && service.isPlaying());
        start(SB + "STOP", null, null);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void completionMovesOnByTheRepeatMode() {
        bind(AudioService.class);
        // Index 2 is the last of the three tracks.
        start(service.getPlayAction(), 2, null);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState()); // OFF: stops after the last

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1, null);
        finishTrack();
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        // Under ONE_TRACK the completion replays the same item and stays Playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2, null);
        finishTrack();
        // Under ALL_TRACKS the completion wraps from the last index, 2, back to 0.
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shuffleOrderIsFollowedToItsEnd() {
        bind(AudioService.class);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<AudioItem> order = new ArrayList<>();
        // Reshuffles until the order differs from the plain 0, 1, 2, so shuffled playback can be
        // told from sequential. Each pass resets the index to -1 and records three manual moves as
        // the expected order.
        while (order.isEmpty() || order.equals(Arrays.asList(playlist.getItem(0), playlist.getItem(1), playlist.getItem(2)))) {
            playlist.shuffle();
            playlist.setCurrentIndex(-1);
            order.clear();
            for (int i = 0; i < 3; i++) {
                order.add(playlist.getItem(playlist.moveNext(Playlist.PlaylistSource.MANUAL)));
            }
        }
        playlist.setCurrentIndex(-1); // nothing chosen: the play button sends -1
        start(service.getPlayAction(), -1, null);
        List<AudioItem> played = new ArrayList<>();
        // The cap of 4 ends the loop if playback never stops; a fourth entry would then fail the
        // comparison against the three-item order.
        while (service.getState() == AudioService.PlaybackState.Playing && played.size() < 4) {
            played.add(service.getCurrentItem());
            finishTrack();
        }
        assertEquals(order, played);
        // After the last shuffled track, playback stops.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void failingDataSourceSendsStoppedThenError() {
        String url = "http://127.0.0.1/missing.mp3";
        // Makes setting this URL as the data source throw, so the service takes its error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        bind(SoundboardService.class);
        start(SB + "URL", null, Uri.parse(url));
        // Stopped is broadcast before ERROR, and neither Preparing nor Playing appears.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Stopped", "ERROR"), got);
        assertTrue(errorMessage.contains(url));
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedActOnlyInTheirState() {
        bind(SoundboardService.class);
        start(SB + "PLAY_IF_PAUSED", 0, null);
        start(SB + "PAUSE_IF_PLAYING", null, null);
        // On a fresh service, neither conditional action does anything, so the state stays
        // Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        start(service.getPlayAction(), 0, null);
        start(service.getPauseAction(), null, null); // a pause by the user is not resumed by the focus
        assertTrue(!service.autoResume);
        // Play without an index, from the pause just made.
        start(service.getPlayAction(), null, null);
        start(SB + "PAUSE_IF_PLAYING", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // A pause by PAUSE_IF_PLAYING sets autoResume, unlike the user's pause above.
        assertTrue(service.autoResume);
        start(SB + "PLAY_IF_PAUSED", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
