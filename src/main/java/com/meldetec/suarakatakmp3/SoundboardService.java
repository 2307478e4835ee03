/*
 * An AudioService subclass that maps intents carrying the soundboard action strings onto the base
 * playback calls. It returns those same strings from its action getters, so intents built from
 * them come back through onStartCommand. When play is requested while a sound is already playing,
 * it seeks the player to 0 before handing off to the base class. Once the player is prepared, it
 * sets the Playing state, updates the notification and then starts playback. Its playback event
 * hooks are empty.
 */
package com.meldetec.suarakatakmp3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService
        extends
        AudioService {
    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackError() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    protected final void onPositionChanged(String source, long position) {

    }

    @Override
    final int getSourceType() {
        // A fixed value handed to the AudioService base; the fallback type below returns a
        // different one.
        return 1;
    }

    @Override
    final int getFallbackType() {
        return 2;
    }

    @Override
    final void updateState() {
        // Focus is requested only when it is not already held and a helper exists; if the request
        // fails, the state stays unchanged and the next call tries again.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance so bound clients can
        // reach it.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing
        if (state == PlaybackState.Playing) {
            // Without SEEK_TO support the seek is skipped, and super.play runs without rewinding.
            if (player != null && player.supportsCommand(PlayerCommands.Command.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // For a title such as "Bell", the text reads "Bell (" plus the playing string plus ")".
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action that matches none of the strings below does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.meldetec.suarakatakmp3.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.meldetec.suarakatakmp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // Must equal the PLAY string checked in onStartCommand, or intents built from this action
        // would fall through unhandled.
        return "com.meldetec.suarakatakmp3.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.meldetec.suarakatakmp3.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.meldetec.suarakatakmp3.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.meldetec.suarakatakmp3.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.meldetec.suarakatakmp3.soundboard.action.REWIND";
    }
}
