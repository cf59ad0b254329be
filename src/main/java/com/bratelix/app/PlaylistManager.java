/*
 * Background service that loads, expands and saves playlists, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander while another intent is
 * still being handled. LOAD and EXPAND store their result in the static current playlist, which
 * EXPAND and SAVE then read, so a successful LOAD must come first. Every status change is also
 * written to shared preferences, where other components read it through readStatus and its
 * helpers.
 */
package com.bratelix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name here; senders and receivers must build
     * names with it to match.
     */
    public static String getActionPrefix() {
        return "com.sampledev.app.Audioplayer_1607802681_4561e47d6b.PlaylistManager.";
    }

    /**
     * Process-wide and static, so it outlives each service instance; set only after a successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because these are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; no code here clears it, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Its name goes into the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Cancels any load or expansion still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a load that has started or is running is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if ((playlistFile.state == Playlist.PlaylistFile.State.STARTED)
                    || (playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.STARTED)
                || (expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, which is what lets CANCEL reach work already in
        // progress; the CANCEL intent is still queued by super and ignored later in
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before reading extras so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.sampledev.app.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day, 86,400,000 ms; createLoadIntent passes
                // 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra("com.sampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // An empty name still goes into the error broadcast; a null name is left out of
                // it.
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation from any of the three sources wins over the result, so even a
                    // loaded playlist is then dropped and not made current.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the file load failed without an exception.
                        if (playlist == null) {
                            // Fresh playlist not found or not loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.FILENAME", playlistFileName);
                                broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else {
                if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the current playlist, so it needs an earlier successful
                    // load or expansion.
                    Playlist playlist = getCurrentPlaylist();
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    String playlistId = null;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        playlistId = playlist.id;
                        // Each of the four extras must name a string-array resource;
                        // getStringArray throws Resources.NotFoundException for an id it cannot
                        // find, such as the default 0.
                        int filesResId = intent.getIntExtra("com.sampledev.app.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.sampledev.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.sampledev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.sampledev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String outputFileName = intent.getStringExtra("com.sampledev.app.PlaylistManager.extra.FILENAME");
                        // Saving needs the flag and a non-empty name; a null name passes this
                        // test, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding = !("".equals(outputFileName)) && (intent.getBooleanExtra("com.sampledev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                        // Checked before reading resources so a cancel that arrived earlier skips
                        // all of the expansion work.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else {
                            if (playlist != null) {
                                final Resources resources = getResources();
                                if (resources != null) {
                                    // Stored in the field so onStartCommand and onDestroy can
                                    // cancel it while addTracks runs.
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                    if (expander != null) {
                                        final String[] filesArray = resources.getStringArray(filesResId);
                                        final String[] titlesArray = resources.getStringArray(titlesResId);
                                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                        expander.title = playlist.title;
                                        expander.description = playlist.description;
                                        expander.category = playlist.category;
                                        expander.tags = playlist.tags;

                                        // The arrays are passed in the order files, titles,
                                        // descriptions, track types; metadata copied above carries
                                        // over from the source playlist.
                                        expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                    }
                                }
                            }
                        }

                        // Checked before the result, so a cancelled expansion reports an error
                        // carrying the source playlist id.
                        if ((expander != null) && (expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told first; the playlist is then made current
                                // and broadcast, and the optional save comes last, sending its own
                                // SAVED or error broadcast.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    setCurrentPlaylist(expandedPlaylist);
                                    broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, outputFileName);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                } else {
                    // Saves whatever playlist is current; with none, savePlaylist reports
                    // ERROR_SAVING.
                    if ((getActionPrefix() + "action.SAVE").equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String playlistFileName = intent.getStringExtra("com.sampledev.app.PlaylistManager.extra.FILENAME");
                        final Playlist playlist = getCurrentPlaylist();
                        savePlaylist(playlist, playlistFileName);
                    } else {
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    /**
     * Load a saved playlist unless it is older than the allowed age.
     *
     * @param fileName the name of the playlist.
     * @param maxAgeMillis the maximum age allowed for the playlist.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

        // Held in the field so a cancel can mark its state CANCELLED while load runs.
        playlistFile = new Playlist.PlaylistFile();
        Playlist newPlaylist = null;
        if (playlistFile != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                final long timeNow = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                // A cancelled or failed load returns null without changing the status.
                final boolean loadError = (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.State.FAILED));
                if (!loadError) {
                    // Example: with the one-day limit, a file stamped two days earlier is
                    // 172,800,000 ms old and is STALE; a future timestamp gives a negative age and
                    // is also STALE.
                    final long playlistAgeMillis = timeNow - playlistFile.timestamp;
                    if ((maxAgeMillis > 0)
                            && ((playlistAgeMillis < 0)
                            || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // The status is FRESH and AudioService has been told before the caller
                        // sees the playlist.
                        newPlaylist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                        return newPlaylist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Invalid input ends with ERROR_SAVING and an error broadcast carrying the given name.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Reset here because the expand path arrives with status EXPANDED; SAVING keeps onDestroy
        // from cancelling the file mid-write.
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new file object held in the field, replacing any earlier one.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, fileName);
            // SAVED is stored before the broadcast so a receiver that reads the status sees the
            // final value.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast method finds the
        // broadcaster set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Keeps the in-memory status used in broadcasts and the stored copy read by other components
     * in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(final String statusType, final PlaylistStatus newStatus) {
        // The same preferences file is read by readStatus, so its name must match there.
        final SharedPreferences preferences = getSharedPreferences(
                "com.sampledev.app.Audioplayer_1607802681_4561e47d6b.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null)) {

            // Use Editor object to change value
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name, which readStatus turns back into the enum with valueOf.
                editor.putString(statusType, newStatus.name());

                // Commit changes to disk
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException for a
     * stored name that no longer matches a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.sampledev.app.Audioplayer_1607802681_4561e47d6b.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, so the answer reflects the last status any instance of this service
     * wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; a maximum age of 0 makes any saved playlist load
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                PlaylistManager.class
        );
        intent.putExtra("com.sampledev.app.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.sampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(final String playlistFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS carries the status set just before this call; file name and playlist id are added
     * only when not null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.sampledev.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
