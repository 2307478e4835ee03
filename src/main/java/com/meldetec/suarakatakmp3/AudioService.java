package com.meldetec.suarakatakmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/**
 * The playback service. The screens bind to it, hand it their playlist and start it with the
 * actions its get...Action() methods return; it plays the playlist's tracks through a MediaPlayer
 * (bundled assets from the playlist's folder, remote files and streams), moves on at the end of
 * a track as the playlist's repeat and shuffle modes say, keeps a foreground notification with
 * the now-playing text and reports every change in broadcasts with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String BROADCAST = "com.meldetec.suarakatakmp3.broadcast.";
    private static final String EXTRA = "com.meldetec.suarakatakmp3.extra.";
    private static final String ACTION = "com.meldetec.suarakatakmp3.audio.action.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * setState mirrors every change into the playlist's playbackState.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** Where the next prepared track starts, in ms; set when a failed remote track is prepared again. */
    public int startPosition;
    /** Set by a pause that did not come from the user, so that the returning focus resumes. */
    boolean autoResume;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private String currentSource;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Sent with each STATE_CHANGED; a PLAY intent without a PLAYER_TYPE extra keeps the last
     * value.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        // Notification channels exist from API 26; this one must exist before updateNotification
        // posts to it. Low importance makes no sound.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions and a null intent are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service by itself once its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    // Hooks for a service that plays another kind of source; this one needs none of them.
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPositionChanged(String source, long position) {
    }

    int getSourceType() {
        return 0;
    }

    int getFallbackType() {
        return 0;
    }

    /** Asks for the audio focus when it is not held, and plays softly while another app may duck us. */
    void updateState() {
        // Focus is asked for only when it is not held; when the request is refused, the focus
        // state stays as it was.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocus.Focused;
            }
        }
        if (player != null) {
            // Only the can-duck state lowers the volume, to 0.1 of full on both channels; every
            // other state plays at full volume.
            float volume = audioFocus == AudioFocus.NoFocusCanDuck ? 0.1f : 1f;
            player.setVolume(volume, volume);
        }
    }

    /**
     * Plays the track of the TRACK_INDEX extra. Without a valid index, or with the track already
     * loaded, a paused track resumes, a playing one goes on and a stopped service starts the
     * playlist's current track (or the first of its play order).
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Without the extra the index is -1, which takes the resume-or-start path.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist == null || !playlist.isValidIndex(index) || playlist.getItem(index).isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                setState(PlaybackState.Playing);
                updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                // The existing player resumes, at startPosition if that is set and it can seek.
                startPlayback();
                return;
            }
            // A playing or preparing track goes on untouched.
            if (state != PlaybackState.Stopped || playlist == null) {
                return;
            }
            // With no valid current track, moveNext picks the first of the play order; if it finds
            // none, the check below plays nothing.
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.moveNext(Playlist.PlaylistSource.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playItem(playlist.getItem(index));
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // Played with no item, so the TRACK_CHANGED index is -1, the source counts as
            // streaming and is not treated as live.
            prepare(null, uri.toString(), uri.toString(), false);
        }
    }

    /** Pauses playback; a pause that the user did not ask for resumes when the focus returns. */
    void pause(boolean byUser) {
        // A track that is still preparing is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            autoResume = !byUser;
            setState(PlaybackState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // The position is reported before the pause hook runs.
            onPositionChanged(currentSource, player.getCurrentPosition());
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Next track, in the playlist's order; past the end the playback stops. */
    void skip() {
        if (playlist != null && playlist.size() != 0) {
            // A negative index means the playlist has no next track in its order.
            if (playlist.moveNext(Playlist.PlaylistSource.MANUAL) < 0) {
                stopPlayback();
            } else {
                playItem(playlist.getCurrentItem());
            }
        }
    }

    /** Previous track. */
    void rewind() {
        // At the first track there is no previous one, and playback goes on.
        if (playlist != null && playlist.size() != 0 && playlist.movePrevious() >= 0) {
            playItem(playlist.getCurrentItem());
        }
    }

    void stopPlayback() {
        releasePlayer();
        // Cleared so that a later focus gain does not restart a stopped service.
        autoResume = false;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        stopForeground(true);
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocusNoDuck;
        onPlaybackStopped();
        // A screen that is still bound keeps the service alive after stopSelf.
        stopSelf();
    }

    /** Starts the prepared player, at startPosition when it can seek there. */
    void startPlayback() {
        // Set before the seek check, because supportsCommand refuses everything on an unprepared
        // player.
        player.prepared = true;
        updateState();
        if (startPosition > 0 && player.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // Reset so the next track starts at 0; a live stream cannot seek and starts where the
        // stream is.
        startPosition = 0;
        player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // A URL played without an item, or a track with no next one, stops. AUTOMATIC lets the
        // playlist's repeat and shuffle modes pick the next track.
        if (currentItem == null || playlist == null || playlist.moveNext(Playlist.PlaylistSource.AUTOMATIC) < 0) {
            stopPlayback();
        } else {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * A remote track that failed after it had played on is prepared again at the position it
     * reached; any other failure stops the playback with an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An example: a stream that fails at 120000 ms with startPosition 0 is prepared again from
        // 120000 ms; failing again before passing 120000 ms ends in fail(), which stops the
        // retries.
        int reached = player != null && player.prepared ? player.getCurrentPosition() : 0;
        if (streaming && reached > startPosition) {
            startPosition = reached;
            // player.liveStream is read before prepare releases the player.
            prepare(currentItem, currentSource, nowPlayingText, player.liveStream);
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Posts the foreground notification with the given text; its icon shows the current state. */
    void updateNotification(String text) {
        // The channel constructor exists only from API 26.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Each update calls startForeground, which replaces the text and keeps the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** The current track's title, or its source when it has none. */
    String getCurrentTitle() {
        // An empty title counts as no title.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() != 0) {
            return currentItem.title;
        }
        return currentSource != null ? currentSource : "";
    }

    /** Sets the state, also on the playlist whose rows show it, and broadcasts STATE_CHANGED. */
    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The extra is left out when there is no item, so receivers must handle its absence.
        if (currentItem != null) {
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        send(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return player != null && player.prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is prepared or its length is unknown. */
    public int getDuration() {
        return player != null && player.prepared ? player.getDuration() : -1;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track from the network is loaded. */
    public boolean isStreaming() {
        // The streaming flag outlives a stop, so the state is checked as well.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int msec) {
        // No seek on an unprepared player or a live stream, and then POSITION_CHANGED is not sent.
        if (player != null && player.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(msec);
            onPositionChanged(currentSource, msec);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", msec);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept here for the time before a playlist is set; once one is set, its own mode is the
        // one read.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Prepares a playlist track: an asset under the playlist's folder, or a URL. */
    private void playItem(AudioItem item) {
        // Called only with a playlist set; assets are looked up under the playlist's folder.
        String source = item.isAsset() ? AudioItem.assetPath(playlist.folder, item.uri) : item.uri;
        prepare(item, source, item.title != null ? item.title : item.uri, item.type.isLiveStream());
    }

    /**
     * Loads the source into a new player and prepares it; the broadcasts go out in the order the
     * screens read them: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED.
     */
    private void prepare(AudioItem item, String source, String text, boolean liveStream) {
        // The old player is released before anything else, so only one player exists at a time.
        releasePlayer();
        // TRACK_CHANGED is sent only for a different track. A retry from onError passes
        // currentItem and sends none; a null item after a track sends index -1.
        if (item != currentItem && (item == null || !item.isSameTrack(currentItem))) {
            currentItem = item;
            Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null && item != null ? playlist.getCurrentIndex() : -1);
            send(intent);
        }
        currentSource = source;
        // Everything that is not an asset, including a URL with no item, is handed to the player
        // as a URL.
        streaming = item == null || !item.isAsset();
        setNowPlayingText(text);
        onSourceChanged(source);
        player = new AudioPlayer();
        player.liveStream = liveStream;
        // STREAM_MUSIC is the stream the focus is requested for.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (streaming) {
                player.setDataSource(source);
            } else {
                AssetFileDescriptor afd = getAssets().openFd(source);
                // The player reads the asset by its offset and length inside the package file.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
        } catch (Exception e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle());
        // The result arrives later in onPrepared or onError.
        player.prepareAsync();
    }

    /** Stops with STATE_CHANGED (Stopped) and then ERROR, whose message names the track. */
    private void fail() {
        releasePlayer();
        // currentItem is kept, so the error message still names the failed track.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getCurrentTitle()));
        send(intent);
        stopForeground(true);
        onPlaybackError();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries category DEFAULT, which the screens' filters expect.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
