/*
 * Lists the current playlist's tracks. For a tapped track it downloads the file through
 * AudioResolver, reads its tags on a worker thread and shows them in the track dialog, where the
 * track can be played. Control runs onTrackClicked, AudioResolver.download, TrackDownloadListener,
 * handleLoadResult, then readTrackInfo with TrackInfoLoadedListener, or ShowTitleAndUrl, on the
 * main thread. The display fields, trackPath and player are shared state that these helpers write
 * and that refreshDisplay and play read. Dialog 3 is the progress dialog shown while a track
 * loads, and each ending removes it.
 */
package com.bratelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen. It lists the playlist's tracks; a tapped track is downloaded into the audio
 * cache, its tags are shown in dialog 2, and it can be played from there.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Name of the playlist file that onCreate asks PlaylistManager to load.
     */
    static final String PLAYLIST_FILE_NAME = "playlist";

    /**
     * AudioResolver calls onStatusChanged before onResult, so this message is in place by the time
     * handleLoadResult's failure path shows it as a toast and resets it to null.
     */
    String errorMessage;
    /**
     * These fields are shown by refreshDisplay; every ending of a track load blanks them with
     * resetTrackInfo before filling them, and empty strings stand for absent tags.
     */
    String itemTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String lyrics = "";
    String itemUrl = "";
    /**
     * True once a track's fields have been filled and displayed; resetTrackInfo sets it back to
     * false.
     */
    boolean infoLoaded;
    /**
     * The downloaded file of the track that dialog 2 shows, or null.
     */
    String trackPath;
    /**
     * At most one player exists, because play and both dialog paths call clearPlayback before a
     * new track, and onDestroy releases it.
     */
    MediaPlayer player;
    private TextView trackInfoView;
    /**
     * Null until dialog 2 is first created; until then, refreshDisplay updates only the text view.
     */
    private AlertDialog trackDialog;
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * Created in onCreate and released in onDestroy, which stops its broadcasts and drops pending
     * download listeners.
     */
    private AudioResolver resolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackInfoView = findViewById(R.id.track_info);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load is started, so the broadcast ending this load
        // finds it in place.
        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
        // Constructing the resolver starts and binds the cache service; a track tapped before the
        // service connects finishes at once with code -3.
        resolver = new AudioResolver(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering and releasing the resolver first keeps late playlist and download
        // broadcasts away from this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        resolver.release();
        clearPlayback(this);
        super.onDestroy();
    }

    /**
     * Both playlist broadcasts are handled alike: the list is read again from PlaylistManager
     * rather than from the intent, and a null playlist leaves the current list shown.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist = PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // The adapter keeps the playlist's own list object, not a copy.
                adapter.tracks = playlist.tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Holders are reused for other positions, so the click listener is set on every bind
            // to capture this position's item.
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * When the download cannot start, the listener hears the result within this same call, so
     * dialog 3 has to be up before then.
     */
    void onTrackClicked(AudioItem item) {
        showDialog(3);
        resolver.download(item, new TrackDownloadListener(this, item));
    }

    /**
     * A downloaded file has its tags read off the main thread; a failed download shows its error
     * and the item's title and URL alone.
     */
    static void handleLoadResult(final AudioplayerActivity activity, final AudioItem item, LoadResult result) {
        if (result.isLoaded()) {
            // trackPath is recorded on the main thread; the worker thread gets the path only as an
            // argument.
            final String path = result.path;
            activity.trackPath = path;
            // Tags are read on a new thread for each track, and results return to the main thread
            // through runOnUiThread.
            new Thread(() -> readTrackInfo(activity, item, path)).start();
        } else {
            // Clearing trackPath makes play do nothing for a track that did not download.
            activity.trackPath = null;
            if (activity.errorMessage != null) {
                Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
                activity.errorMessage = null;
            }
            new ShowTitleAndUrl(activity, item).run();
        }
    }

    private static void readTrackInfo(final AudioplayerActivity activity, final AudioItem item, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Info is null only when all three tags are missing; otherwise absent tags become
            // empty, e.g. artist "A" with album and genre null gives TrackInfo("A", "", "").
            final TrackInfo info = (artist == null && album == null && genre == null) ? null
                    : new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
            activity.runOnUiThread(() -> new TrackInfoLoadedListener(activity, item).onTrackInfoLoaded(info));
        } catch (RuntimeException e) {
            activity.runOnUiThread(new ShowTrackInfoError(activity));
        } finally {
            // The retriever is released whether or not reading succeeded; release declares
            // IOException, which is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Blanks every displayed field and clears infoLoaded; callers then fill in the new track's
     * values.
     */
    static void resetTrackInfo(AudioplayerActivity activity) {
        activity.itemTitle = "";
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.lyrics = "";
        activity.itemUrl = "";
        activity.infoLoaded = false;
    }

    /**
     * Fills the track_info format with artist, album, genre, URL and lyrics, in that argument
     * order, for both the text view and dialog 2.
     */
    private String trackText() {
        return getString(R.string.track_info, artist, album, genre, itemUrl, lyrics);
    }

    static void refreshDisplay(AudioplayerActivity activity) {
        // The text view gets the title followed by the formatted info; dialog 2, once created,
        // gets these as its title and message.
        activity.trackInfoView.setText(activity.itemTitle + "\n" + activity.trackText());
        if (activity.trackDialog != null) {
            activity.trackDialog.setTitle(activity.itemTitle);
            activity.trackDialog.setMessage(activity.trackText());
        }
    }

    /**
     * stop is called only while playing, but release always runs. Nulling player makes a second
     * call do nothing.
     */
    static void clearPlayback(AudioplayerActivity activity) {
        if (activity.player != null) {
            if (activity.player.isPlaying()) {
                activity.player.stop();
            }
            activity.player.release();
            activity.player = null;
        }
    }

    /**
     * Each press starts a fresh player on trackPath, and prepare blocks until the file is ready.
     * An IOException is only logged; the unprepared player stays in place until the next
     * clearPlayback.
     */
    void play() {
        clearPlayback(this);
        if (trackPath == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(trackPath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown from a tap until the track's result is
        // handled.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            // refreshDisplay sets the title and message again for each track it shows.
            trackDialog = new AlertDialog.Builder(this)
                    .setTitle(itemTitle)
                    .setMessage(trackText())
                    .setPositiveButton(R.string.play, (dialog, which) -> play())
                    .setNegativeButton(R.string.close, null)
                    .create();
            // Keeping this reference lets refreshDisplay reach the dialog that the activity reuses
            // on later showDialog(2) calls.
            return trackDialog;
        }
        // Other ids go to the platform default, which creates no dialog.
        return super.onCreateDialog(id);
    }

    /**
     * Download listener for one audio item that hands its result to the activity.
     */
    static final class TrackDownloadListener implements AudioResolver.DownloadListener {
        /**
         * Holds the activity explicitly, since the class is static; it stays reachable from
         * AudioResolver's listener map until the result arrives or release clears the map.
         */
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackDownloadListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public void onResult(LoadResult result) {
            // Runs on the main thread, where local broadcasts are delivered and where the
            // immediate failure inside download also happens.
            AudioplayerActivity.handleLoadResult(outer, item, result);
        }

        @Override
        public void onStatusChanged(String message, int code) {
            // Only codes -3 and -1 store the message in errorMessage. All other codes are ignored.
            if (code==-3 || code==-1) {
                outer.errorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's track fields from the loaded info. When info is null the artist, album
     * and genre fall back to empty strings.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackInfoLoadedListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            outer.removeDialog(3);

            // Reached on the main thread through runOnUiThread from readTrackInfo.
            AudioplayerActivity.resetTrackInfo(outer);
            outer.itemTitle = item.title;
            if (info!=null) {
                outer.artist = info.artist;
                outer.album = info.album;
                outer.genre = info.genre;
            } else {
                outer.artist = "";
                outer.album = "";
                outer.genre = "";
            }
            outer.lyrics = "";
            outer.itemUrl = item.url;
            AudioplayerActivity.refreshDisplay(outer);
            // infoLoaded is set only after the display has been refreshed with the new fields.
            outer.infoLoaded = true;

            // Playback of the previous track stops before dialog 2 offers Play for this one.
            AudioplayerActivity.clearPlayback(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Used when no track info is available. The title and URL come from the item, and every
     * other field is blanked.
     */
    static final class ShowTitleAndUrl implements Runnable {
        final AudioplayerActivity outer;
        final AudioItem item;

        ShowTitleAndUrl(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public void run() {
            // Called directly on the main thread from handleLoadResult, so it can remove dialog 3
            // without runOnUiThread.
            outer.removeDialog(3);

            AudioplayerActivity.resetTrackInfo(outer);
            // Playback is cleared before the fields are set, then dialog 3 is swapped for dialog 2.
            AudioplayerActivity.clearPlayback(outer);
            outer.itemTitle = item.title;
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
            outer.lyrics = "";
            outer.itemUrl = item.url;
            AudioplayerActivity.refreshDisplay(outer);
            // infoLoaded becomes true here as well, although no tags were read.
            outer.infoLoaded = true;
            outer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be loaded.
     */
    static final class ShowTrackInfoError implements Runnable {
        /**
         * Posted by readTrackInfo when reading tags fails; unlike the other endings, it leaves the
         * fields and dialog 2 as they were.
         */
        final AudioplayerActivity outer;

        ShowTrackInfoError(AudioplayerActivity activity) {
            this.outer = activity;
        }

        @Override
        public void run() {

            // Remove the dialog
            outer.removeDialog(3);

            // Tell the user the track info couldn't be loaded
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }


    }
}
