/*
 * Holds one playlist track's title, URL, description and track type in final fields; downloads are
 * keyed on the URL.
 */
package com.bratelix.app;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String url, String description, String trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
