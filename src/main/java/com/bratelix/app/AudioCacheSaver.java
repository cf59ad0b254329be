/*
 * Saves an audio cache map to a named file on a background worker and reports the outcome through
 * local broadcasts. Each start request first puts the service in the foreground on Android O and
 * later, then IntentService queues the intent for onHandleIntent, which runs one intent at a time
 * off the main thread. onHandleIntent looks up the map by the filename extra, saves it under a
 * CancelToken kept in a field, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 * A CANCEL start request or onDestroy cancels that token from the main thread, and the
 * foregroundActive flag tells each path whether stopForeground is still owed.
 */
package com.bratelix.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    
    /**
     * True from startForeground in onStartCommand until the next stopForeground; it stays false
     * before Android O because no notification is posted there.
     */
    private boolean foregroundActive;
    /**
     * The saver and the updater both use this notification ID and the same audio_cache channel ID.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the current save, set by the worker thread and cancelled from the main thread by a
     * CANCEL request or onDestroy.
     */
    private CancelToken cancelToken;

    // ################################################################
    // #### SERVICE
    // ################################################################
    
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Make the notification channel if supported
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older devices skip this and get no
        // notification.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			// Low importance with no badge, lights, vibration or lock-screen display keeps the
			// saving notification quiet.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        
    }
    
    @Override
    public void onDestroy() {
        
        // Cancel any running operation
        if (cancelToken!=null) {
            cancelToken.cancel();
            cancelToken = null;
        }

        // Stop the notification and foreground service
        if (foregroundActive) {
			foregroundActive = false;
            stopForeground(true);
        }
        
        // Now actually destroy the service
        super.onDestroy();
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Place the service into the foreground
        if (intent!=null) {
            // Foreground mode is entered only on O and later; earlier versions run as a plain
            // background service.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                Notification notification =
					new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
                // The flag is set so that onHandleIntent or onDestroy, whichever runs next, knows
                // to call stopForeground and clear it.
                foregroundActive = true;
                startForeground(NOTIFICATION_ID, notification);
            }
        }
        
        
        // Do we need to cancel?
        if (intent!=null) {
            String action = intent.getAction();
            // A CANCEL request cancels the current save and stops the service, yet super still
            // queues this intent for onHandleIntent, where a missing filename extra fails the
            // check and leads to ERROR.
            if (action!=null && action.equals("com.example.app.AudioCacheSaver.action.CANCEL")) {
                if (cancelToken!=null) cancelToken.cancel();
                stopForeground(true);
                foregroundActive = false;
                stopSelf();
            }
        }
        
        // IntentService's onStartCommand queues the intent for the worker and returns the start
        // mode; without this call onHandleIntent would never run.
        return super.onStartCommand(intent, flags, startId);
        
    }

    

    // ################################################################
    // #### METHODS
    // ################################################################
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // Get the filename and audio cache map
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // A null map, like a null or empty filename, skips the save and leads to the ERROR
        // broadcast below.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        
        // Make sure we have a valid filename
        boolean success = false;
        if (cacheMap!=null && filename!=null && filename.length()>0) {
            
            // Try to save it
            // Kept in a local too, as onDestroy on the main thread may null the field meanwhile.
            CancelToken token = this.cancelToken = new CancelTokenImpl();
            try {
                // The outcome is decided by checking the token after save returns; only an
                // IOException counts as a failure.
                cacheMap.save(this, filename, token);
                
                // Was this cancelled?
                if (token.isCancelled()) {
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras, including the filename, go back on the broadcast so
                    // receivers can tell which save finished.
                    if (intent!=null) saveIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(saveIntent);
                    
                } else {
                
                    // We succeeded!
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.app.AudioCacheSaver.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent!=null) saveIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(saveIntent);
                    
                }
                // Set for both the cancelled and the saved outcome so neither also sends ERROR.
                success = true;
                
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                
            }
        }
        
        // If we failed, broadcast an error
        if (!success) {
            Intent saveIntent = new Intent();
            saveIntent.setAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A CANCEL handled here may carry no extras at all.
            if (intent!=null) saveIntent.putExtras(intent);
            broadcastManager.sendBroadcast(saveIntent);
        }
        
        // Remove the foreground service
        if (foregroundActive) {
			foregroundActive = false;
            stopForeground(true);
        }
        
    }
    
}
