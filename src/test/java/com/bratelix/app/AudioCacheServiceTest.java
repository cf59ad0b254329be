/*
 * Robolectric tests of the audio cache: AudioCacheService, the intent services it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and AudioCacheMap. Each
 * test drives the service with start, which builds the service on the first command and calls
 * onStartCommand on the same instance afterwards. The service's requests to start workers are
 * pulled from the queue with next and run by hand through download, save, load or update, each of
 * which idles the main looper so that posted results land. Local broadcasts are recorded in seen
 * and found by action. setUp clears the static map registry, and tearDown deletes only files named
 * with this run's tag.
 */
package com.bratelix.app;

import static com.bratelix.app.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the actions, extras and broadcasts the services use; tests append the short
     * names such as DOWNLOAD or FROM_URI.
     */
    static final String ACT = "com.example.app.AudioCache.action.", EX = "com.example.app.extra.",
            BC = "com.example.app.AudioCache.broadcast.", UPD = "com.example.app.AudioCacheUpdater.";
    /**
     * Bytes served as the download body and written as cached files, then compared back byte for
     * byte.
     */
    static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8};
    // Other runs on this machine share the audio directory: name every file there uniquely.
    final String tag = "t" + System.nanoTime();
    /**
     * A URL these tests never fetch; only its key and its derived file name, tag.mp3, are used.
     */
    final String offline = "http://127.0.0.1:9/" + tag + ".mp3";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> seen = new ArrayList<>();
    /**
     * Collects every matching local broadcast in arrival order, for seen(action) to search.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { seen.add(i); }
    };
    /**
     * Set by the first start or by a test that builds the service itself; tearDown destroys it if
     * it is still set.
     */
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The registry is static and the sandbox's class loader is reused by every test.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        // Nulling the static field drops any maps registered by earlier tests.
        maps.set(null, null);
        IntentFilter f = new IntentFilter();
        // Every cache broadcast the tests look for; the updater's three broadcasts are added
        // below.
        for (String a : Arrays.asList("DOWNLOADED", "SAVED", "LOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "CANCELLED")) {
            f.addAction(BC + a);
        }
        f.addAction(UPD + "broadcast.SAVED");
        f.addAction(UPD + "broadcast.ERROR");
        f.addAction(UPD + "broadcast.CANCELLED");
        // A broadcast matches only if the filter holds every category the intent carries, so
        // DEFAULT is added for broadcasts that include it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (controller != null) controller.destroy();
        if (server != null) server.stop(0);
        // listFiles returns null when the directory does not exist, hence the empty-array
        // fallback; the tag prefix leaves other runs' files alone.
        File[] files = new File(new AudioCacheMap().getDirectory()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(tag)) f.delete();
        }
    }

    /**
     * Builds an intent from alternating short-name and value pairs and prefixes each name with EX.
     * A Boolean becomes a boolean extra and any other value is cast to String, so another type or
     * an odd count throws. For example, intent(null, "FILENAME", "temp", "MERGE_AND_DELETE", true)
     * gives an intent with no action, one String extra and one boolean extra.
     */
    static Intent intent(String action, Object... extras) {
        Intent i = new Intent(action);
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Boolean) i.putExtra(EX + extras[k], (boolean) (Boolean) extras[k + 1]);
            else i.putExtra(EX + extras[k], (String) extras[k + 1]);
        }
        return i;
    }

    /** Starts the service with its first command, then sends it later ones. */
    void start(String action, Object... extras) {
        Intent i = intent(ACT + action, extras);
        // The first command goes through Robolectric so that onCreate runs before it; later
        // commands reach the existing instance directly.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, i).create().startCommand(0, 1);
            svc = controller.get();
        } else {
            svc.onStartCommand(i, 0, 1);
        }
    }

    /** The next service the app asked to start of that class, skipping others; null if none. */
    Intent next(Class<?> c) {
        // Drains the started-service queue until it finds an intent for class c. Intents for other
        // classes are consumed and lost, so the order of next calls matters.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (c.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /**
     * Each helper builds a new intent service and calls onHandleIntent on this thread, then idles
     * the main looper so that everything the service posted runs before the assertions.
     */
    void download(Intent i) { Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i); idle(); }
    void save(Intent i) { Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i); idle(); }
    void load(Intent i) { Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i); idle(); }
    void update(Intent i) { Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i); idle(); }

    /** Services that are sent their CANCEL, then destroyed, while they write the cache file. */
    public static class CancelledSaver extends AudioCacheSaver {
        /**
         * CANCEL followed by onDestroy just as the file is opened puts the cancel between the
         * start of the save and its write.
         */
        @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onStartCommand(new Intent("com.example.app.AudioCacheSaver.action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * The same pattern for the updater: the cancel arrives as it opens the map file it rewrites.
     */
    public static class CancelledUpdater extends AudioCacheUpdater {
        @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onStartCommand(new Intent(UPD + "action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Runs every task already queued on the main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** For AsyncTask work: it runs on a real thread and posts its result to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about five seconds. The main looper is
        // idled each round so that results posted from the worker thread are delivered.
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue("timed out", n < 500);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Returns the first recorded broadcast with this action, or null. Because the earliest one
     * wins, a test clears seen before it looks for a repeat.
     */
    Intent seen(String action) {
        for (Intent i : seen) if (action.equals(i.getAction())) return i;
        return null;
    }

    String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port, which getAddress reads back. The path ends with
        // this run's tag, so the cached file name is unique.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tag + ".mp3";
    }

    /**
     * Answers every request with 200, the given Content-Type and SONG, with its length declared up
     * front.
     */
    static HttpHandler song(String type) {
        return x -> {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, SONG.length);
            try (OutputStream o = x.getResponseBody()) { o.write(SONG); }
        };
    }

    /**
     * Writes SONG to tag.mp3 in the cache directory, creating the directory if needed. Calling it
     * again rewrites the same path.
     */
    File audioFile() throws IOException {
        File f = new File(new AudioCacheMap().getDirectory(), tag + ".mp3");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), SONG);
        return f;
    }

    /**
     * Records uri in the service's current map with this file's path and sets its flag, so the
     * service treats the file as already cached.
     */
    void cache(String uri, File file) {
        svc.currentCache.setPath(uri, file.getPath());
        svc.setItemFlag(uri, true);
    }

    /**
     * Saves to the app file fileName a map with one entry: uri, size 5, status DOWNLOADED. Tests
     * read size 5 back to confirm which map was loaded.
     */
    void write(String fileName, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setSizeAndStatus(uri, 5, DOWNLOADED);
        map.save(app, fileName, new CancelTokenImpl());
    }

    /**
     * Reads an app file into a new map, using a fresh cancel token.
     */
    AudioCacheMap read(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, fileName, new CancelTokenImpl());
        return map;
    }

    @Test
    public void downloadCachesTheFileThenSaves() throws Exception {
        String url = serve(song("audio/mpeg"));
        start("START");
        svc.switchCache("list", false);
        start("DOWNLOAD", "FROM_URI", url);
        Intent d = next(FileDownloader.class);
        assertNull(next(AudioCacheSaver.class));
        download(d);
        CacheItem item = svc.getCacheItem(url);
        assertTrue(item.flag);
        assertEquals(DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(url, seen(BC + "DOWNLOADED").getStringExtra(EX + "FROM_URI"));
        assertEquals("list", next(AudioCacheSaver.class).getStringExtra(EX + "FILENAME"));
    }

    @Test
    public void saveCacheWritesTheMapToAppFiles() throws Exception {
        start("START");
        svc.setItemSizeAndStatus("u", 7, READY);
        start("SAVE_CACHE", "FILENAME", "list");
        save(next(AudioCacheSaver.class));
        assertEquals("list", seen(BC + "SAVED").getStringExtra(EX + "FILENAME"));
        assertEquals(7, read("list").getItem("u").size);
        start("SAVE_CACHE", "FILENAME", "list");
        Intent i = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(CancelledSaver.class, i).create().get().onHandleIntent(i);
        idle();
        assertEquals("list", seen(BC + "CANCELLED").getStringExtra(EX + "FILENAME"));
        save(new Intent("com.example.app.AudioCacheSaver.action.CANCEL")); // with no save running
    }

    @Test
    public void switchCacheLoadsTheFileAndAdoptsItsMap() throws Exception {
        write("list", "b");
        start("START");
        svc.switchCache("list", false);
        svc.setItemFlag("a", true); // set while the file loads: kept
        load(next(AudioCacheLoader.class));
        assertEquals("list", seen(BC + "LOADED").getStringExtra(EX + "FILENAME"));
        assertSame(AudioCacheService.getCacheMap("list"), svc.currentCache);
        assertEquals(5, svc.getCacheItem("b").size);
        assertTrue(svc.isCached("a"));
    }

    @Test
    public void mergeLoadFoldsATempCacheIntoTheCurrentOneAndDeletesIt() throws Exception {
        write("temp", "b");
        start("START");
        svc.switchCache("list", false);
        svc.setItemFlag("a", true);
        load(intent(null, "FILENAME", "temp", "MERGE_AND_DELETE", true));
        assertEquals("temp", seen(BC + "LOADED").getStringExtra(EX + "FILENAME"));
        assertTrue(svc.isCached("a"));
        assertEquals(5, svc.getCacheItem("b").size);
        assertSame(AudioCacheService.getCacheMap("list"), svc.currentCache);
        assertNull(AudioCacheService.getCacheMap("temp"));
        File temp = app.getFileStreamPath("temp");
        await(() -> !temp.exists());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        File f = audioFile();
        start("START");
        cache(offline, f);
        start("DELETE", "FROM_URI", offline);
        // The delete runs as AsyncTask work, so the test waits for DELETED and only then checks
        // the file and the flag.
        await(() -> seen(BC + "DELETED") != null);
        assertFalse(f.exists());
        assertFalse(svc.isCached(offline));
        // the service may be gone before the delete ends
        audioFile();
        cache(offline, f);
        seen.clear();
        start("DELETE", "FROM_URI", offline);
        // Destroying the service while the delete runs must still end in DELETED. controller is
        // nulled so that tearDown does not destroy the service a second time.
        controller.destroy();
        controller = null;
        await(() -> seen(BC + "DELETED") != null);
    }

    @Test
    public void boundClientDrivesTheService() {
        // Built without a start command, as a bound client would find it; the binder's service is
        // used through AudioCacheControl.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheControl c = (AudioCacheControl) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
        c.setItemSizeAndStatus(offline, 42, READY);
        // downloadFile returns true and moves the item from READY to QUEUED while keeping size 42.
        // The item's path is tag.mp3 in the cache directory, the same path FileDownloader gets as
        // TO_PATH.
        assertTrue(c.downloadFile(offline));
        CacheItem item = c.getCacheItem(offline);
        assertEquals(42, item.size);
        assertEquals(QUEUED, item.status);
        assertEquals(new File(c.getCacheDirectory(), tag + ".mp3").getPath(), c.getItemPath(offline));
        assertEquals(tag + ".mp3", c.getItemName(offline));
        assertEquals(c.getItemPath(offline), next(FileDownloader.class).getStringExtra(EX + "TO_PATH"));
    }

    @Test
    public void updaterMarksAnEntryDownloadedInItsFile() throws Exception {
        write("other", "b");
        start("START");
        update(intent(UPD + "action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "other", "KEY", "u", "PATH", "/p/u.mp3"));
        assertNotNull(seen(UPD + "broadcast.SAVED"));
        assertEquals("u", seen(BC + "DOWNLOADED").getStringExtra(EX + "FROM_URI"));
        AudioCacheMap saved = read("other");
        CacheItem item = saved.getItem("u");
        assertTrue(item.flag);
        assertEquals(DOWNLOADED, item.status);
        assertEquals("/p/u.mp3", item.path);
        assertTrue(saved.containsItem("b"));
        Intent i = intent(UPD + "action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "other", "KEY", "v", "PATH", "/p/v.mp3");
        // A cancel that arrives as the updater opens the file gives the updater's CANCELLED.
        Robolectric.buildIntentService(CancelledUpdater.class, i).create().get().onHandleIntent(i);
        idle();
        assertNotNull(seen(UPD + "broadcast.CANCELLED"));
    }

    @Test
    public void cachedFileIsNotDownloadedAgainUnlessItIsGone() throws Exception {
        File f = audioFile();
        start("START");
        cache(offline, f);
        start("DOWNLOAD", "FROM_URI", offline);
        idle();
        assertEquals(f.getPath(), seen(BC + "ALREADY_IN_CACHE").getStringExtra(EX + "TO_PATH"));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(svc).isForegroundStopped());
        f.delete();
        start("DOWNLOAD", "FROM_URI", offline);
        assertNotNull(next(FileDownloader.class));
    }

    @Test
    public void htmlAnswerFailsTheDownloadAndLeavesNoFile() throws Exception {
        String url = serve(song("text/html; charset=utf-8"));
        start("DOWNLOAD", "FROM_URI", url);
        Intent d = next(FileDownloader.class);
        download(d);
        assertNotNull(seen(BC + "ERROR"));
        assertEquals(ERROR, svc.getCacheItem(url).status);
        assertFalse(new File(d.getStringExtra(EX + "TO_PATH")).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        CountDownLatch sent = new CountDownLatch(1), rest = new CountDownLatch(1);
        // The handler sends one chunk and signals sent, then holds the second chunk until rest is
        // released or five seconds pass. This lets the test cancel while the download is midway.
        String url = serve(x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the client does not know the
            // total size.
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            o.write(SONG);
            o.flush();
            sent.countDown();
            try { rest.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            o.write(SONG);
            o.close();
        });
        start("DOWNLOAD", "FROM_URI", url);
        Intent d = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, d).create().get();
        // onHandleIntent blocks reading the response, so it runs on a worker while this thread
        // sends CANCEL.
        Thread worker = new Thread(() -> downloader.onHandleIntent(d));
        worker.start();
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent("com.example.app.FileDownloader.action.CANCEL"), 0, 2);
        rest.countDown();
        // The download ends once the server finishes; idling afterwards delivers the CANCELLED
        // status to the service.
        worker.join(5000);
        idle();
        assertEquals(CANCELLED, svc.getCacheItem(url).status);
        assertFalse(svc.isCached(url));
        assertFalse(new File(d.getStringExtra(EX + "TO_PATH")).exists());
    }

    @Test
    public void mergeKeepsTheFlaggedEntry() {
        AudioCacheMap mine = new AudioCacheMap(), theirs = new AudioCacheMap();
        mine.setPath("kept", "/mine");
        mine.setFlag("kept", true);
        theirs.setPath("kept", "/theirs");
        mine.setPath("won", "/mine");
        theirs.setPath("won", "/theirs");
        theirs.setFlag("won", true);
        mine.mergeFrom(theirs);
        assertEquals("/mine", mine.getPath("kept"));
        assertTrue(mine.isCached("kept"));
        assertEquals("/theirs", mine.getPath("won"));
        assertTrue(mine.isCached("won"));
    }

    @Test
    public void replacingAPathDeletesTheOldFileAndTellsTheListener() throws Exception {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(16, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
        File old = audioFile();
        map.setPath("u", old.getPath());
        map.setPath("u", old.getPath());
        assertTrue(old.exists());
        map.setPath("u", old.getPath() + "-new");
        assertFalse(old.exists());
        assertEquals(Arrays.asList("u " + old.getPath() + " true"), told);
    }

    @Test
    public void missingCacheFileOrUpdaterKeyGivesError() throws Exception {
        start("LOAD_CACHE", "FILENAME", "missing");
        load(next(AudioCacheLoader.class));
        assertNotNull(seen(BC + "ERROR"));
        assertNull(seen(BC + "LOADED"));
        update(intent(UPD + "action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "other", "PATH", "/p/u.mp3"));
        assertNotNull(seen(UPD + "broadcast.ERROR"));
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void onlyIfChangedSavesOnlyChangesSinceTheLastSave() throws Exception {
        start("START");
        svc.setItemStatus("u", READY);
        start("SAVE_CACHE", "FILENAME", "list");
        save(next(AudioCacheSaver.class));
        start("SAVE_CACHE", "FILENAME", "list", "ONLY_IF_CHANGED", true);
        assertNull(next(AudioCacheSaver.class));
        Thread.sleep(5); // changes are told from saves by millisecond stamps
        svc.setItemStatus("u", QUEUED);
        start("SAVE_CACHE", "FILENAME", "list", "ONLY_IF_CHANGED", true);
        Intent i = next(AudioCacheSaver.class);
        assertNotNull(i);
        // Run without idling, so the SAVED broadcast stays queued until after the next status
        // change.
        Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        Thread.sleep(5);
        svc.setItemStatus("u", READY); // made while the save ran, before its SAVED arrives
        idle();
        start("SAVE_CACHE", "FILENAME", "list", "ONLY_IF_CHANGED", true);
        assertNotNull(next(AudioCacheSaver.class));
    }
}
