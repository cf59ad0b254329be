/*
 * A long-lived Android service keeps one current in-memory audio cache map, keyed by source URI,
 * and coordinates helper services that download files, save the map, load maps and update maps of
 * other sessions. Callers reach it through onStartCommand actions or the binder. Helpers report
 * back through local broadcasts, which four inner receivers registered in onCreate turn into item
 * status changes, pending-download bookkeeping and rebroadcasts to listeners. A static registry
 * maps file names to maps, and startSaver registers a map there before starting the saver with
 * only the file name. Changes are timestamped so that saveCacheIfChanged writes only after
 * something changed, and a counter holds the foreground notification while downloads run.
 */
package com.bratelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All public cache queries and setters act on whichever map is in currentCache at call time, so a
 * switchCache between two calls can make them act on different maps.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by every instance in the process. It is created lazily in registerCache, so
     * getCacheMap returns null for any name until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * A change at 1000 after a save that started at 900 gives 1000 > 900, so there are unsaved
     * changes. Both times start at 0, so a new service reports none until markChanged runs.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Taken when the saver is started and copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime = 0;
    /**
     * Set only by switchCache. While it is empty, saveCacheIfChanged and a SAVE_CACHE with no name
     * reach startSaver with an empty name, which returns without saving.
     */
    String currentFileName = "";
    /**
     * Only the save in flight for this name is accepted by the saver receiver. It is cleared on
     * SAVED, CANCELLED and ERROR, and while it is set, startSaver refuses a second save of the
     * same name.
     */
    private String savingFileName;
    /**
     * Holds the switch load in flight. Loader CANCELLED, FILE_NOT_FOUND and ERROR results are
     * accepted only for this name.
     */
    private String loadingFileName;
    /**
     * Holds a load queued behind a save. The saver receiver starts it after any outcome of the
     * current save, and startLoader clears it once that name is loading.
     */
    private String pendingLoadFileName = "";
    /**
     * Holds the URIs this service is tracking. It is created lazily by markDownloading and reset
     * to null by removePendingDownload when it empties, so null means none are tracked.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so each progress update only changes the text and progress bar of the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service creates or adopts. It reports each deletion result as
     * DELETED with the path, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean wasDeleted) {
            if(wasDeleted) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * This initializer runs during construction, after deleteListener is assigned because fields
     * initialize in declaration order. The map has no status listener until onCreate attaches one.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every status change marks the cache changed, so the next saveCacheIfChanged writes it. It
     * then rebroadcasts STATUS_CHANGE with the enum name and key, and only then forwards to
     * externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            markChanged();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.extra.STATUS", status.name());
            broadcast.putExtra("com.example.app.extra.FILE", key);
            // Relies on onCreate having set broadcastManager before any map reports a status
            // change.
            broadcastManager.sendBroadcast(broadcast);
            if(null != externalListener) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * When set, it is called after the local broadcast for every status change.
     */
    private StatusListener externalListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Each of the three saver outcomes is acted on only when its file name equals savingFileName,
     * so results for other names change nothing. Every accepted outcome clears savingFileName and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if(null != key && key.equals(savingFileName)) {
                    // Only a successful save updates lastSaveTime, to the time the save started, so
                    // changes made while it ran stay unsaved. After a cancel or an error the
                    // changes stay unsaved, so the next saveCacheIfChanged tries again.
                    markSaved();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.app.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing the name lets a later startSaver for the same file go ahead.
                    savingFileName = "";
                    // A queued load starts only after the save for the current name has ended,
                    // whichever way it ended.
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if(null != key && key.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(key);
                    savingFileName = "";
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if(null != key && key.equals(savingFileName)) {
                    // Sends the generic ERROR broadcast with an empty FILE extra, without naming
                    // the file that failed.
                    broadcastError();
                    savingFileName = "";
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED comes in two modes chosen by the MERGE_AND_DELETE extra. A merge folds a map
     * registered under a temporary name into the current cache. A switch makes the loaded map
     * current, and only for the file that is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if(null != key && key.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // This was not a switch load, but a merge load
                        if(mergeAndDelete(key)) {
                            markChanged();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFileName)) {
                        // With detach true, the map registered under key becomes current, and when
                        // it is a different object the outgoing map is passed to its mergeFrom
                        // first.
                        switchCache(key, true);
                        if(key.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Marking the cache changed after the switch makes the next
                        // saveCacheIfChanged write the combined contents.
                        markChanged();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            } else if("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                if(null != key) {
                    // Only the load in flight for this name is reported as cancelled.
                    if (key.equals(loadingFileName)) {
                        broadcastCancelled(key);
                        loadingFileName = "";
                    }
                }
            } else if("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                // A missing file in merge mode is recorded through markNotFound and leaves
                // loadingFileName alone. In switch mode it is reported as a generic error, and
                // only for the loading name.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (null != key && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Merge-mode errors are dropped without a broadcast. Switch-mode errors are
                // reported only for the name that is loading.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)
                        && null != key && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sent by startDownload when a cached file still exists, so listeners can use the path at once
     * instead of waiting for DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every downloader event carries the session file name it was started for. isCurrent is true
     * when that name matches currentFileName. Events from other sessions are still applied when
     * the URI also exists in the current map, and DOWNLOADED from another session is also handed
     * to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String sessionFileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // A null or missing session name makes isCurrent false, so the event then depends on
            // containsItem alone.
            boolean isCurrent = null != sessionFileName && sessionFileName.equals(AudioCacheService.this.currentFileName);

            if("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // A download is tracked here even if another session started it, so its
                        // later result can call onDownloadFinished. The set ignores duplicates.
                        markDownloading(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The flag is set before the status, so the status listener, which marks
                        // the cache changed, sees the flagged item.
                        AudioCacheService.this.currentCache.setFlag(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // The pending intent runs only when AUTOPLAY is true. If it was cancelled,
                        // the download is still recorded and broadcast.
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if(null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // ignore
                                }
                            }
                        }

                        // This is read before removePendingDownload, because afterwards
                        // isDownloadPending would always be false for this URI.
                        boolean hasPendingDownload = isCurrent || isDownloadPending(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        // release the foreground state only for downloads this service is tracking
                        if (hasPendingDownload) {
                            onDownloadFinished();
                        }
                    }
                    // Another session's file is passed to the updater even when the URI is absent
                    // from the current map. startUpdaterService drops it if the session name or
                    // path is empty.
                    if(!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        startUpdaterService(sessionFileName, fromUri, toPath, intent);
                    }
                }
            }
            else if("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        // Missing extras default to 0. Both are cast to int for setProgress, and a
                        // total of 0 with indeterminate false shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        String fileName = "";
                        if (null != toPath) {
                            // For example, "/cache/audio/track.mp3" gives "track.mp3" as the
                            // notification text.
                            fileName = AudioCacheService.getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        // The status is set for any matching URI, but the foreground hold is
                        // released only for a download that is tracked.
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                        if (isCurrent || isDownloadPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            else if("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        // A non-empty downloader message is forwarded with the URI as FILE.
                        // Otherwise the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if(null != errorMessage && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.example.app.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Together with the same check in the other branches, this releases the
                        // foreground hold once per tracked URI, because the URI leaves the set
                        // here.
                        if (isCurrent || isDownloadPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from the updater service are keyed by the KEY extra and are not checked against any
     * session name. SAVED mirrors the tail of a DOWNLOADED event: optional autoplay, untracking, a
     * DOWNLOADED broadcast and release of the foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if(null == fromUri || fromUri.length() <= 0) { return; }

                String toPath = intent.getStringExtra("com.example.app.extra.PATH");
                if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if(null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // ignore
                        }
                    }
                }
                // Captured before removal, for the same reason as in the downloader receiver.
                boolean hadPendingDownload = isDownloadPending(fromUri);
                removePendingDownload(fromUri);
                broadcastDownloaded(fromUri, toPath);

                if (hadPendingDownload) {
                    onDownloadFinished();
                }
            }
            else if("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if(null != fromUri && fromUri.length() > 0) {
                    // Cancel and error only stop tracking and release the hold. Nothing is
                    // broadcast and no item status changes here.
                    if(isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            else if("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if(null != fromUri && fromUri.length() > 0) {
                    if(isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Counts foreground holds. showForegroundNotification adds one and onDownloadFinished takes
     * one away.
     */
    private int activeDownloads;
    /**
     * With two holds, the first finish leaves 1 and the notification stays. The second reaches 0,
     * saves if anything changed, then stopForeground(true) removes the notification. The clamp
     * resets the count to 0 if more finishes than holds arrive, for example for a URI added to the
     * set by a DOWNLOADING event rather than by startDownload.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Always saves under currentFileName and does nothing when no change is newer than the last
     * successful save start.
     */
    private void saveCacheIfChanged() {
        if(!hasUnsavedChanges()) { return; }

        startSaver(currentFileName, currentCache);
    }

    /**
     * Saves the current map under any given name, which can differ from currentFileName, whether
     * or not it changed.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Rejects an empty name, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts, because the intent carries only the name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(null == fileName || fileName.length()<=0 || null == map) { return; }
        if(fileName.equals(savingFileName)) { return; }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        saverIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        savingFileName = fileName;
        // The time is taken before the saver runs, so changes made during the save stay newer than
        // lastSaveTime after markSaved.
        saveStartTime = System.currentTimeMillis();

        // Uses startForegroundService, so the saver must call startForeground promptly on API 26
        // and later.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * A second request for a name already loading is ignored. A request for the name queued in
     * pendingLoadFileName clears that queue entry.
     */
    final void startLoader(String fileName) {
        if(null == fileName || fileName.length()<=0 || fileName.equals(loadingFileName)) { return; }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        if(fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(null == fileName || fileName.length()<=0) {
            return null;
        }
        if(null != cacheMaps) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * A null map removes the entry. This also keeps null out of ConcurrentHashMap, which rejects
     * null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if(null == fileName || fileName.length()<=0) {
            return;
        }
        if (null == cacheMaps) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(null != cacheMaps) {
            if (null != map) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * For an unregistered name, a fresh empty map is made current and registered, and a load is
     * started that later arrives as LOADED. For a registered name, that map is adopted with this
     * service's listeners. currentFileName is updated last in both cases.
     */
    final void switchCache(String fileName, boolean detach) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if(null == map) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            // The constructor is given only the delete listener, so the status listener must be
            // attached here, or changes to this map would neither broadcast nor mark the cache
            // changed.
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merging is skipped when detach is false, when there is no current map, or when the
            // registered map is already current, which avoids merging a map into itself.
            if(detach && null != currentCache && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Adding the same URI twice leaves a single entry, because it is a set.
     */
    private void markDownloading(String fromUri) {
        if(null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: false for a null URI or when no download is tracked.
     */
    final boolean isDownloadPending(String fromUri) {
        return null!=pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on API 26 and later.
     * setOnlyAlertOnce keeps progress updates silent after the first one.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one hold, which must be balanced by exactly one onDownloadFinished or the
     * notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A URI that is already pending returns true without sending a new request. The foreground
     * notification is shown before the checks below, and each return that starts no download
     * releases it again. A cached entry whose file still exists is
     * reported as ALREADY_IN_CACHE and is not downloaded again. A cached entry whose file is gone
     * falls through and is fetched again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A duplicate request returns before the notification is shown, so it adds no hold.
        if(isDownloadPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The hold is taken before validation, so every early return below must call
        // onDownloadFinished.
        showForegroundNotification(notification);

        if(null == currentCache || null == fromUri || fromUri.length() <= 0) { onDownloadFinished(); return false; }
        // With overwrite true, an existing cached file is skipped over and fetched again.
        if(!overwrite && currentCache.isCached(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            File file = new File(toPath);
            if(file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                onDownloadFinished();
                return true;
            }
        }
        // Going offline releases the hold and returns false without changing the item's status.
        if(!NetworkUtils.isOnline()) { onDownloadFinished(); return false; }

        // QUEUED goes through the status listener, so STATUS_CHANGE is broadcast and the cache is
        // marked changed before the downloader starts.
        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
        // ensure cache directory exists
        File dir = new File(currentCache.getDirectory());
        // The result of mkdirs is ignored, and an existing directory is fine.
        dir.mkdirs();

        // generate file path for the given URI in the cache directory
        String toPath = currentCache.createPath(fromUri);
        // The path is stored in the map first, and the TO_PATH extra is read back from it.
        currentCache.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.app.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
        // Tags the download with the current session, so the receiver can tell if a result still
        // belongs to the current map after a switch.
        downloadIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
        if(null != autoplayIntent) {
            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.example.app.extra.OVERWRITE", false);
        // The downloader is given text/html as an unacceptable type.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadIntent);
        // From here on, a repeat request for this URI returns early at the pending check. The hold
        // stays until a DOWNLOADED, CANCELLED or ERROR event for it calls onDownloadFinished.
        markDownloading(fromUri);

        return true;
    }

    /**
     * Returns false when there is no cache, the URI is empty, the device is offline or the entry
     * is not cached. An empty stored path returns true and changes nothing. A file that is already
     * gone resets the entry to unflagged and READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if(null == currentCache || null == fromUri || fromUri.length() <= 0) { return false; }
        // All checks run in this order, so an offline device returns false even for an entry that
        // is cached.
        if(!NetworkUtils.isOnline()) { return false; }
        if(!currentCache.isCached(fromUri)) { return false; }
        final String path = currentCache.getPath(fromUri);
        if(null == path || path.length()<=0) { return true; }
        File file = new File(path);
        if(!file.exists()) {
            currentCache.setFlag(fromUri, false);
            currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            return true;
        }

        // Delete asynchronously and broadcast result
        // The callback runs after the async delete and updates whichever map is current at that
        // moment, if the service still has one.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean deleted) {
                // The path captured before the delete started is used in both broadcasts, even if
                // the entry's path has changed since.
                if(deleted) {
                    if(null != currentCache) {
                        currentCache.setFlag(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // Returns true at once; the outcome is only reported later by the callback's broadcast.
        task.execute(path);
        return true;
    }

    /**
     * Returns an empty string when there is no current map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if(null != currentCache) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item;
        if(null != currentCache) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * This query and the getters and setters below return defaults or do nothing once onDestroy
     * has cleared currentCache. Otherwise they delegate to the current map.
     */
    public final boolean containsItem(String fromUri) {
        boolean contains = false;
        if(null != currentCache) {
            contains = currentCache.containsItem(fromUri);
        }
        return contains;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if(null != currentCache) {
            cached = currentCache.isCached(fromUri);
        }
        return cached;
    }

    /**
     * Setting a flag alone goes straight to the map; whether it notifies the status listener
     * depends on the map.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if(null != currentCache) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if(null != currentCache) {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * A status set here goes through the map and, if it reaches the status listener, marks the
     * cache changed.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if(null != currentCache) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheItemStatus status) {
        if(null != currentCache) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final String getItemPath(String fromUri) {
        String path = "";
        if(null != currentCache) {
            path = currentCache.getPath(fromUri);
        }
        return path;
    }

    public final String getItemName(String fromUri) {
        String name="";
        if(null != currentCache) {
            name = currentCache.getName(fromUri);
        }
        return name;
    }

    /**
     * Each receiver is created and registered once in onCreate and unregistered and cleared in
     * onDestroy, so a second onCreate without a destroy does not register twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Resetting to null when empty keeps the rule that null means no tracked downloads.
     */
    private void removePendingDownload(String fromUri) {
        if(null != pendingDownloads) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Sets up the broadcast manager and notification channel, makes sure a real map with this
     * service's status listener is current, then registers the four receivers for their helper
     * actions with the default category.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the EMPTY sentinel with a fresh map. The listener is attached
        // below in either case, because the field initializer's map has none.
        if(null == currentCache || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if(null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Any save name left from before is dropped together with the registration, so an
                // old result cannot match.
                savingFileName = "";
            }
        }

        if(null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, which is read without a null check, so every start must
     * carry an action. START_NOT_STICKY means the service is not restarted after the process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.example.app.AudioCache.action.START")) {
            // nothing to do; starting the service is enough
        }
        else if(action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Falls back to currentFileName. If both are empty, startSaver returns without saving.
            if(null == fileName || fileName.length() == 0) {
                if(null != currentFileName && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED false, the save always runs. With it true, the save runs only
            // when hasUnsavedChanges is true.
            boolean ifChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // if sender requested saving for ifChanged, do not save if there are
            // no unsaved changes
            if(!ifChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if(action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            // if sender did not provide a file name
            if(null == fileName || fileName.length() == 0) {
                // use the current file
                if(null != currentFileName && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Loading the current file name leads to a switch-mode LOADED for that name, which
            // switchCache then applies.
            startLoader(fileName);
        }
        else if(action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // not handled here
        }
        else if(action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back to the sender of the intent.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * All broadcasts from this service go through the local broadcast manager with the default
     * category, like the filters this service registers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Leaves FILE empty so listeners can tell a generic error from one that names a file.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same ERROR action as broadcastError, and listeners tell them apart by the
     * ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.app.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so a saver started by saveCacheIfChanged below can no longer report
        // back to this instance.
        if(null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, since saveCacheIfChanged saves that map.
        saveCacheIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached to stop callbacks into a destroyed service.
        if(null != currentCache) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;

        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only forwards to the platform, so removing the task does not trigger a save here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Adopts the map registered under the temporary name as current, passes the old current map to
     * its mergeFrom, and registers it under currentFileName. It then deletes the temporary file,
     * records the name as not found, and removes the temporary registry entry. It returns true
     * once a map is found, whether or not the file existed.
     */
    private boolean mergeAndDelete(String tempFileName) {
        if(null == tempFileName || tempFileName.length() <= 0 || tempFileName.equals(currentFileName)) { return false; }

        AudioCacheMap map = AudioCacheService.getCacheMap(tempFileName);
        if(null == map) { return false; }

        if(null != map) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            if(map != currentCache && null != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
            // Until the temporary entry is removed below, the same map object is registered under
            // both names.
            AudioCacheService.registerCache(currentFileName, currentCache);
        }

        // now that the cache is merged, simply delete its file
        File f = getFileStreamPath(tempFileName);
        String path = f.getAbsolutePath();
        if(f.exists()) {
            // Delete asynchronously
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean deleted) {
                    // the result is not reported
                }
            });
            task.execute(path);
        }
        // The name is recorded right away, while the file deletion may still be running.
        markNotFound(this, tempFileName);
        if(null != tempFileName && tempFileName.length() > 0 && null != cacheMaps) {
            cacheMaps.remove(tempFileName);
        }
        return true;
    }

    /**
     * Writes the boolean key "notfound_" plus the name into the private "AudioCacheService"
     * preferences, using apply, which returns before the write reaches disk. For example, "tmp1"
     * stores "notfound_tmp1" as true. Empty names are skipped.
     */
    static private void markNotFound(Context context, String tempFileName) {
        if(null != tempFileName && tempFileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sp) {
                SharedPreferences.Editor ed = sp.edit();
                if(null != ed) {
                    ed.putBoolean("notfound_" + tempFileName, true).apply();
                }
            }
        }
    }

    /**
     * Looks for a backslash only when there is no forward slash. "C:\\a\\b.mp3" gives "b.mp3",
     * "x/y\\z.mp3" gives "y\\z.mp3", a name with no separator is returned whole, and null gives an
     * empty string.
     */
    static String getFileName(String filePath) {

        int index;
        if(null == filePath) {
            return "";
        }

        index = filePath.lastIndexOf('/');
        if(index < 0) {
            index = filePath.lastIndexOf('\\');
        }

        if(index >= 0) {
            ++index; // so that filePath substring excludes the directory separator
            return filePath.substring(index);
        } else {
            return filePath;
        }
    }

    /**
     * Uses wall-clock time, so a clock set backwards can leave a change older than lastSaveTime
     * and it will count as saved.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * A save started at 5000 with a change at 5200 leaves 5200 > 5000, so the change is still
     * unsaved after this.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Every map this service creates gets this same capacity.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Returns without starting anything if the session name, URI or path is null or empty.
     * Otherwise all extras from the downloader broadcast are copied, and the three keyed here
     * overwrite any copies.
     */
    private void startUpdaterService(String sessionFileName, String fromUri, String toPath, Intent intent) {
        if(null == sessionFileName || sessionFileName.isEmpty()) { return; }
        if(null == fromUri || fromUri.isEmpty()) { return; }
        if(null == toPath || toPath.isEmpty()) { return; }

        // An explicit component with the SET_DOWNLOADED action.
        Intent audioCacheUpdaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (null != intent) {
            audioCacheUpdaterIntent.putExtras(intent.getExtras());
        }
        // the following override any extras copied above
        audioCacheUpdaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", sessionFileName);
        audioCacheUpdaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
        audioCacheUpdaterIntent.putExtra("com.example.app.extra.PATH", toPath);

        // Started as a foreground service, like the saver, so on API 26 and later the updater must
        // promote itself promptly.
        ContextCompat.startForegroundService(this, audioCacheUpdaterIntent);
    }
}
