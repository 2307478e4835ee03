package com.meldetec.suarakatakmp3;

/** How the screens ask the playback service to play; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType {
    /**
     * The only value, so the PLAYER_TYPE extra is always 0.
     */
    STREAM
}
