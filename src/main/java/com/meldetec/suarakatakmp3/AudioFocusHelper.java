package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the playback service and hands focus changes back to it:
 * a short loss pauses until focus returns, a loss that allows ducking lowers the volume, and a
 * lasting loss pauses for good.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the focus is granted for the given stream type (e.g. AudioManager.STREAM_MUSIC). */
    boolean requestFocus(int streamType) {
        // This helper is the listener, and abandonFocus passes the same one, so the request and
        // the release match.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // updateState brings the volume back to full now that the focus is held.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            service.updateState();
            // Only a pause that the user did not ask for resumes; the empty intent has no
            // TRACK_INDEX, so play() resumes the paused track.
            if (service.autoResume) {
                service.playIfPaused(new Intent());
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.audioFocus = AudioService.AudioFocus.NoFocusCanDuck;
            service.updateState();
        } else {
            service.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                service.pauseIfPlaying();
            } else {
                // Counted as a user pause, so returning focus does not resume it.
                service.pause(true);
            }
        }
    }
}
