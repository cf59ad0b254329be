/*
 * Holds a playlist's fields and track list, with two builders that fill them: PlaylistFile
 * round-trips them through a JSON object, and PlaylistExpander pairs parallel string arrays into
 * tracks. Each builder keeps a volatile state that another thread may set to CANCELLED. Their
 * loops check it before each track, so a cancel leaves a partial track list and the state
 * CANCELLED rather than FINISHED. Neither builder resets its state or clears its list, so a second
 * run appends to the tracks already held.
 */
package com.bratelix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it as a JSON file in the app's private
 * files; PlaylistExpander builds one from string-array resources.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String title;
    public final String description;
    public final String category;
    public final String tags;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, String title, String description, String category, String tags, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.category = category;
        this.tags = tags;
        this.tracks = tracks;
    }

    public Playlist(PlaylistFile file, Context context) {
        // Passes the file's own list rather than a copy, so this Playlist and the PlaylistFile
        // share one tracks list.
        this(file.id, file.name, file.title, file.description, file.category, file.tags, file.tracks);
    }

    public static class PlaylistFile {
        public enum State { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load between tracks.
         */
        public volatile State state = State.STARTED;
        /**
         * When the playlist was saved, in milliseconds.
         */
        public long timestamp;
        private String id = "";
        private String name = "";
        private String title = "";
        private String description = "";
        private String category = "";
        private String tags = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            description = playlist.description;
            category = playlist.category;
            tags = playlist.tags;
            // Copies the track references into this file's own list, so later changes to the
            // file's list do not reach the playlist.
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist ends in state
         * FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Only a fresh file moves to RUNNING; a file already CANCELLED keeps that state, still
            // reads and parses the file, but adds no tracks.
            if (state == State.STARTED) state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, id, tracks and each track's url are required, and getLong, getString
                // and getJSONArray throw JSONException when one is missing; the other keys default
                // to "" through optString. Values read before a failure stay in the fields.
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                name = json.optString("name");
                title = json.optString("title");
                description = json.optString("description");
                category = json.optString("category");
                tags = json.optString("tags");
                JSONArray array = json.getJSONArray("tracks");
                // Checked before each track, so a cancel from another thread stops the loop after
                // the track in progress, and tracks added so far stay in the list.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(track.optString("title"), track.getString("url"),
                            track.optString("description"), track.optString("trackType")));
                }
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                // Overrides any state, CANCELLED included. An IOException while reading instead
                // reaches the caller with the state still RUNNING.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving as its timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            // The field is updated before the write, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem track : tracks) {
                    array.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // JSONObject.put removes a key whose value is null, so a null field is saved
                // without its key. It reads back as "" through optString, except a null id or
                // track url, whose missing key makes load end in FAILED.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                        .put("title", title).put("description", description).put("category", category)
                        .put("tags", tags).put("tracks", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wraps JSONException so callers handle only IOException.
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.STARTED;
        /**
         * Not set by the constructor; the caller assigns them before build, and any left unset
         * reach the Playlist as null.
         */
        public String title;
        public String description;
        public String category;
        public String tags;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per file; the title, description and track type at the same index, or "" where
         * an array is shorter.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.STARTED) state = State.RUNNING;
            // files alone sets the track count; with 3 files and 2 titles, the third track gets
            // the title "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        public Playlist build() {
            // Copies the list, so later addTracks calls do not reach a Playlist already built; a
            // cancelled expander still builds with its partial tracks.
            return new Playlist(id, name, title, description, category, tags, new ArrayList<>(tracks));
        }

        public void cancel() {
            // Overwrites any state, FINISHED included.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
