package com.meldetec.suarakatakmp3;

import android.content.Context;

/**
 * The player settings. The app offers no choice of player, so it is always the streaming one.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
