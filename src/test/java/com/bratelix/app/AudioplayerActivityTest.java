/*
 * Robolectric tests of the player screen and of its column layout. Before each test, a loopback
 * HTTP server answers paths ending in .mp3 with four audio bytes and answers anything else with
 * 404. A three-track playlist pointing at that server is saved under the activity's playlist file
 * name. The cache service is bound so the activity uses that instance. tapTrack taps a row, runs
 * the intent services the app started and waits out the progress dialog, returning the alert
 * dialog then shown.
 */
package com.bratelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where downloaded tracks land; it is emptied in setup so each test downloads afresh.
     */
    private final File audioDir = new File(System.getProperty("java.io.tmpdir"), "audio");
    private HttpServer server;
    private AudioplayerActivity activity;

    @Before
    public void startScreen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends no body, which suits the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (File file : audioDir.exists() ? audioDir.listFiles() : new File[0]) file.delete();
        // A served mp3, a path without .mp3 that gets 404, and an mp3 whose tags a test can make
        // unreadable.
        new Playlist.PlaylistFile(new Playlist("p1", "mix", "Mix", "", "", "", Arrays.asList(
                new AudioItem("Song", base + "song.mp3", "", ""),
                new AudioItem("Gone", base + "gone", "", ""),
                new AudioItem("Broken", base + "broken.mp3", "", ""))))
                .save(app, AudioplayerActivity.PLAYLIST_FILE_NAME);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes a bindService call for AudioCacheService hand the activity this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        runStartedServices();
        // The activity's startup switched the service to the map audio_cache.
        assertEquals("audio_cache", service.currentFileName);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs each IntentService that the app started, as the device would. */
    private void runStartedServices() throws Exception {
        // Idling first lets queued work post its start requests. Each intent service then runs
        // inline, and the looper is idled after it so its broadcasts reach the activity; any
        // services those start are picked up by the same loop.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The bound instance is already running, so a start request for it needs no handling.
            if (type == AudioCacheService.class) continue;
            Object service = Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), intent).create().get();
            // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod finds
            // it only if that class declares it itself.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog tapTrack(int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition looks up.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        runStartedServices();
        // Dialog 3 shows until the tags were read off the main thread.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cast fails the test if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTappedTrackIsDownloadedItsTagsShownAndPlayed() throws Exception {
        String path = new File(audioDir, "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        AlertDialog dialog = tapTrack(0);

        assertTrue(dialog.isShowing());
        assertTrue(message(dialog), message(dialog).contains("The Band") && message(dialog).contains("Jazz"));
        assertEquals(4, new File(path).length());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.player.isPlaying());

        dialog = tapTrack(1);
        assertEquals("Gone", shadowOf(dialog).getTitle().toString());
        assertTrue(message(dialog), message(dialog).contains("/gone") && !message(dialog).contains("The Band"));
        activity.finish();
    }

    @Test
    public void aFailedDownloadShowsItsErrorThenTitleAndUrl() throws Exception {
        AlertDialog dialog = tapTrack(1);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals("Gone", activity.itemTitle);
        assertTrue(message(dialog).contains("/gone"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(null, activity.player);
    }

    @Test
    public void tagsThatCannotBeReadGiveAToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(audioDir, "broken.mp3").getPath()),
                new IllegalArgumentException("not audio"));

        tapTrack(2);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnsFitALargeScreen() {
        RecyclerView view = new RecyclerView(app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 3);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());

        view.layout(0, 0, 2000, 10);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, manager.getSpanCount());
        manager.onAttachedToWindow(view); // attached again: computed from the 3 asked, not the 5
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void aPhoneKeepsTheColumnsAsked() {
        // On the default configuration, even 2000 pixels of width leave computeSpanCount at 3.
        // recyclerRef is set directly because the view is never attached.
        RecyclerView view = new RecyclerView(app);
        view.layout(0, 0, 2000, 10);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 3);
        manager.recyclerRef = new WeakReference<>(view);
        assertEquals(3, manager.computeSpanCount(3));
    }
}
