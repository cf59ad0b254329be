/*
 * Callback handed the TrackInfo once an audio file's tags have been read.
 */
package com.bratelix.app;

public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
