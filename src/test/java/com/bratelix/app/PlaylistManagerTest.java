/*
 * Robolectric tests of PlaylistManager's load, expand, save and cancel actions. Each test clears
 * the static current playlist and AudioService.playlist and records the manager's local
 * broadcasts. It runs onHandleIntent directly and then idles the main looper. expect checks the
 * last broadcast's action, its STATUS extra when present, and the status persisted for readStatus.
 */
package com.bratelix.app;

import static com.bratelix.app.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for extra names; getActionPrefix supplies the prefix for actions and broadcasts.
     */
    private static final String X = "com.sampledev.app.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // Both are static, so they are cleared to keep one test's playlist out of the next.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + b);
        }
        // A broadcast matches only if the filter holds every category the intent carries, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
    }

    /**
     * Builds a playlist with id p1 and title Mix, holding one music track per URL whose title and
     * description are the URL prefixed with T and D.
     */
    private static Playlist playlist(String... urls) {
        List<AudioItem> tracks = new ArrayList<>();
        for (String u : urls) tracks.add(new AudioItem("T " + u, u, "D " + u, "music"));
        return new Playlist("p1", "mix", "Mix", "desc", "cat", "tags", tracks);
    }

    private Intent action(String name) {
        return new Intent(getActionPrefix() + "action." + name, null, app, PlaylistManager.class);
    }

    /**
     * A new manager handles each intent, and the looper is idled so its broadcasts are recorded.
     */
    private PlaylistManager run(Intent intent) {
        PlaylistManager m =
                Robolectric.buildIntentService(PlaylistManager.class, intent).create().get();
        m.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** The last broadcast is {@code broadcast}, with {@code status} in its STATUS extra (if any) and persisted. */
    private Intent expect(String broadcast, PlaylistStatus status) {
        // Throws if nothing has been broadcast yet.
        Intent last = got.get(got.size() - 1);
        assertEquals(getActionPrefix() + "broadcast." + broadcast, last.getAction());
        if (last.hasExtra(X + "STATUS")) assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
        assertEquals(status, readStatus(app));
        return last;
    }

    private static List<String> urls(Playlist p) {
        List<String> urls = new ArrayList<>();
        for (AudioItem t : p.tracks) urls.add(t.url);
        return urls;
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistFile(playlist("a.mp3", "b.mp3")).save(app, "mix");
        run(createLoadIntent(app, "mix"));
        Intent loaded = expect("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("mix", loaded.getStringExtra(X + "FILENAME"));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), urls(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void expandBuildsTracksFromResourcesThenSaves() throws Exception {
        setCurrentPlaylist(playlist("old.mp3"));
        Intent expand = action("EXPAND")
                .putExtra(X + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(X + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILENAME", "expanded");
        run(expand);

        assertEquals(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("p1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("expanded", expect("PLAYLIST_SAVED", PlaylistStatus.SAVED).getStringExtra(X + "FILENAME"));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Mix", expanded.title);
        String[] files = app.getResources().getStringArray(android.R.array.organizationTypes);
        assertEquals(Arrays.asList(files), urls(expanded));
        // Checking the last index also shows that the four arrays line up.
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes)[files.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[files.length - 1], last.description);
        assertEquals(app.getResources().getStringArray(android.R.array.phoneTypes)[files.length - 1], last.trackType);
        assertSame("the audio side plays the expanded playlist", expanded, AudioService.playlist);

        // Loading the saved file back through Playlist shows that the expanded tracks reached
        // disk.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, "expanded");
        assertEquals(Arrays.asList(files), urls(new Playlist(saved, app)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistSoItLoadsBack() {
        setCurrentPlaylist(playlist("a.mp3"));
        run(action("SAVE").putExtra(X + "FILENAME", "out"));
        assertEquals("out", expect("PLAYLIST_SAVED", PlaylistStatus.SAVED).getStringExtra(X + "FILENAME"));

        setCurrentPlaylist(null);
        run(createLoadIntent(app, "out"));
        expect("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals(Arrays.asList("a.mp3"), urls(getCurrentPlaylist()));
    }

    @Test
    public void cancelledManagerLoadsAndExpandsNothing() throws Exception {
        new Playlist.PlaylistFile(playlist("a.mp3")).save(app, "mix");
        // buildService: its startCommand calls onStartCommand, where CANCEL acts (buildIntentService's calls onHandleIntent).
        PlaylistManager m =
                Robolectric.buildService(PlaylistManager.class, action("CANCEL")).create().startCommand(0, 1).get();
        // After CANCEL, the load fails with CANCELLED_LOADING and names the file, and no playlist
        // becomes current.
        m.onHandleIntent(createLoadIntent(app, "mix"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mix", expect("ERROR", PlaylistStatus.CANCELLED_LOADING).getStringExtra(X + "FILENAME"));
        assertNull(getCurrentPlaylist());

        setCurrentPlaylist(playlist("a.mp3"));
        // The expansion is refused as well, with CANCELLED_EXPANDING, and the current tracks stay
        // as they were.
        m.onHandleIntent(action("EXPAND").putExtra(X + "FILES_RES_ID", android.R.array.phoneTypes));
        shadowOf(Looper.getMainLooper()).idle();
        expect("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(Arrays.asList("a.mp3"), urls(getCurrentPlaylist()));
    }

    @Test
    public void loadIsRefusedWhenStaleOrMissing() throws Exception {
        long tenMinutesAgo = System.currentTimeMillis() - 600_000;
        try (OutputStream out = app.openFileOutput("old", Context.MODE_PRIVATE)) {
            // Minimal JSON with only timestamp, id and one track url, written directly so the age
            // can be chosen.
            out.write(("{\"timestamp\":" + tenMinutesAgo + ",\"id\":\"o\",\"tracks\":[{\"url\":\"a.mp3\"}]}").getBytes("UTF-8"));
        }
        Intent load = createLoadIntent(app, "old");
        run(load.putExtra(X + "MAX_AGE_MILLISECS", 60_000L));
        assertEquals("old", expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE).getStringExtra(X + "FILENAME"));
        assertNull(getCurrentPlaylist());

        // putExtra changes the same load intent, so this run replaces the earlier limit.
        run(load.putExtra(X + "MAX_AGE_MILLISECS", 3_600_000L));
        expect("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "old")); // 0: any age
        expect("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        setCurrentPlaylist(null);
        run(createLoadIntent(app, "missing"));
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        run(action("EXPAND").putExtra(X + "FILES_RES_ID", android.R.array.phoneTypes));
        expect("ERROR", PlaylistStatus.ERROR_EXPANDING);

        run(action("SAVE").putExtra(X + "FILENAME", "out"));
        expect("ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath("out").exists());
        assertEquals(2, got.size());
    }
}
