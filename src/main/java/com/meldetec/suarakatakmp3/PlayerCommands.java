package com.meldetec.suarakatakmp3;

/**
 * What a player of the playback service can be asked to do; a caller checks supportsCommand
 * before it issues a command.
 */
public interface PlayerCommands {
    /**
     * Seeking is the only command; supportsCommand tells whether a given player allows it.
     */
    enum Command { SEEK_TO }

    boolean supportsCommand(Command command);
}
