/*
 * Links the player screen to AudioCacheService. The service reference arrives only in
 * onServiceConnected, so a download asked for before binding completes fails at once. Each pending
 * listener sits in a map keyed by URL until finish removes it, so a listener gets at most one
 * onStatusChanged followed by one onResult. The owner must call release when it goes away, to
 * unregister, unbind and drop pending listeners.
 */
package com.bratelix.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The player screen's link to the audio cache. It starts and binds AudioCacheService, downloads
 * tracks through it and turns the broadcasts that end a download into DownloadListener calls.
 */
public class AudioResolver extends BroadcastReceiver implements ServiceConnection {
    /**
     * The cache file that records the downloads, so that they are found again next time.
     */
    static final String CACHE_FILE_NAME = "audio_cache";

    /**
     * Codes passed to onStatusChanged: -1 for a download error with the downloader's message, -2
     * for a cancel, and -3 when the download could not be started.
     */
    public interface DownloadListener {
        void onResult(LoadResult result);

        void onStatusChanged(String message, int code);
    }

    private final Context context;
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /**
     * Null until the binding connects, and again after a disconnect or release.
     */
    private AudioCacheService service;

    public AudioResolver(Context context) {
        this.context = context;
        // Starting the service as well as binding it keeps it running after this client unbinds.
        Intent intent = new Intent("com.example.app.AudioCache.action.START", null, context, AudioCacheService.class);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        // ALREADY_IN_CACHE and DOWNLOADED both count as success; ERROR and CANCELLED come straight
        // from FileDownloader's broadcasts.
        IntentFilter filter = new IntentFilter("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
        filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        // A cache is switched to only when the service has none open yet, so a rebind keeps
        // whatever cache the service already holds.
        if (service.currentFileName.length() == 0) {
            service.switchCache(CACHE_FILE_NAME, false);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * The listener hears once how the download of the item ends.
     */
    public void download(AudioItem item, DownloadListener listener) {
        // Registering first lets the immediate failure path below find the listener. A second
        // download of the same URL replaces the earlier listener, which then hears nothing.
        listeners.put(item.url, listener);
        // service is null while the bind has not connected; in that case, or when the service
        // refuses, code -3 is reported at once, inside this call.
        if (service == null || !service.startDownload(item.url, false, false, null)) {
            finish(item.url, null, context.getString(R.string.download_not_started), -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast whose URI has no pending listener passes through finish with no effect.
        String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        String action = intent.getAction();
        if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
            finish(fromUri, null, intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE"), -1);
        } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
            finish(fromUri, null, context.getString(R.string.download_cancelled), -2);
        } else {
            // Any other registered action, ALREADY_IN_CACHE or DOWNLOADED, is a success carrying
            // the cached file's path.
            finish(fromUri, intent.getStringExtra("com.example.app.extra.TO_PATH"), null, 0);
        }
    }

    private void finish(String fromUri, String path, String message, int code) {
        // Removing the entry turns any later broadcast for the same URI into a no-op.
        DownloadListener listener = listeners.remove(fromUri);
        if (listener != null) {
            if (code != 0) {
                listener.onStatusChanged(message, code);
            }
            // Failures build the LoadResult with a null path.
            listener.onResult(new LoadResult(path));
        }
    }

    /**
     * Afterwards no pending listener hears its result.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        service = null;
        listeners.clear();
    }
}
