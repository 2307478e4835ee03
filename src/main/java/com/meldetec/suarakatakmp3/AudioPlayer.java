package com.meldetec.suarakatakmp3;

import android.media.MediaPlayer;

/**
 * The playback service's MediaPlayer. It remembers whether it has been prepared and whether it
 * plays a live stream, because a seek is only possible on a prepared player with a fixed length.
 */
class AudioPlayer extends MediaPlayer implements PlayerCommands {
    boolean prepared;
    boolean liveStream;

    @Override
    public boolean supportsCommand(Command command) {
        // The same answer for every command: nothing before the track is prepared, and nothing on
        // a live stream.
        return prepared && !liveStream;
    }
}
