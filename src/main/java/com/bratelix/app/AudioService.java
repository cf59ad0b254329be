package com.bratelix.app;

/**
 * The audio side's hooks for the playlist manager: it keeps the playlist it is given as the one
 * it plays from.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
