/*
 * Loads a saved audio cache map on a worker thread and, unless the load is cancelled, hands the
 * map to AudioCacheService, then announces the outcome with a local broadcast named after it. A
 * CANCEL request is caught in onStartCommand on the main thread. There it trips the token of the
 * load in progress through the volatile cancelToken field, which onHandleIntent sets for the
 * length of each load. onDestroy trips the same token.
 */
package com.bratelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache map named by the FILENAME extra and registers it with
 * AudioCacheService. Each request ends in one local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private volatile CancelToken cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to act here: in onHandleIntent it would wait behind the load it stops.
        if (intent != null && "com.example.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            CancelToken token = cancelToken;
            if (token != null) token.cancel();
            // stopSelf() without a start id stops the service even with requests still queued; the
            // CANCEL intent is still passed to super, and onHandleIntent skips it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.example.app.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // The result stays ERROR for a missing or empty file name, and for any read failure other
        // than a missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            // A fresh map with no delete listener is filled here, so a cancelled or failed load
            // never touches the caches already registered.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            CancelToken token = new CancelTokenImpl();
            cancelToken = token;
            try {
                // load stops between entries once the token is cancelled, so a cancelled map may
                // be partial; it is dropped rather than registered.
                cacheMap.load(this, filename, token);
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // Truncated or malformed cache files arrive here as IOException and end as ERROR.
                e.printStackTrace();
            }
            cancelToken = null;
        }
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.example.app.AudioCacheLoader.broadcast." + result);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which FILENAME the result is for.
        loadIntent.putExtras(intent);
        broadcastManager.sendBroadcast(loadIntent);
    }
}
