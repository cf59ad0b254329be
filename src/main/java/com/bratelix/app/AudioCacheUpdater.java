/*
 * Records that one cache key has been downloaded: on the worker thread it loads the cache map file
 * named in the request, sets the key's path, flag and DOWNLOADED status, and saves the file again.
 * Start requests, the foreground notification, CANCEL handling and cleanup in onDestroy follow the
 * same pattern as the saver, with a CancelToken field shared between the main thread and the
 * worker. Each outcome is reported as a local SAVED, CANCELLED or ERROR broadcast that carries the
 * request's extras. A labeled block lets each early exit jump straight to the foreground cleanup.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private boolean foregroundActive;
	private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
	private static String CHANNEL_ID = "audio_cache";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Token of the current load or save; the worker replaces it for each phase and clears it after
	 * success, while the main thread cancels it.
	 */
	private CancelToken cancelToken;

	// ################################################################
	// #### SERVICE
	// ################################################################
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Make the notification channel if supported
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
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
		CancelToken token = cancelToken;
		if (token!=null) {
			token.cancel();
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
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				Notification notification =
					new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foregroundActive = true;
				startForeground(NOTIFICATION_ID, notification);
			}
		}
		
		// Do we need to cancel?
		if (intent!=null) {
			String action = intent.getAction();
			// Cancels whichever load or save is running, then stops; the CANCEL intent still
			// reaches onHandleIntent, which only runs the cleanup for it.
			if (action!=null && action.equals("com.example.app.AudioCacheUpdater.action.CANCEL")) {
				CancelToken token = cancelToken;
				if (token!=null) token.cancel();
				stopForeground(true);
				foregroundActive = false;
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	
	
	// ################################################################
	// #### METHODS
	// ################################################################
	
	/**
	 * Handle an intent request from another context.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// break handling jumps to the foreground cleanup at the end, so each early exit still
		// releases the notification.
		handling:
		if (intent!=null) {
			final String action = intent.getAction();
			// Any action other than SET_DOWNLOADED or CANCEL does nothing and only runs the
			// cleanup.
			if ("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				
				// Get info
				String cacheMapFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
				// The file name, key and path extras must each be non-null and non-empty; for
				// example, a request with a file name and key but an empty path sends ERROR
				// without touching the file.
				if (cacheMapFilename!=null && cacheMapFilename.length()>0) {
					String key = intent.getStringExtra("com.example.app.extra.KEY");
					if (key!=null && key.length()>0) {
						String path = intent.getStringExtra("com.example.app.extra.PATH");
						if (path!=null && path.length()>0) {
							
							// Load the cache
							AudioCacheMap cacheMap = new AudioCacheMap();
							// The worker uses its own reference, as the main thread may null the field.
							CancelToken token = cancelToken = new CancelTokenImpl();
							try {
								// Cancellation is detected by checking the token after load
								// returns; a cancelled load broadcasts CANCELLED and nothing is
								// saved.
								cacheMap.load(this, cacheMapFilename, token);
								if (token.isCancelled()) {
									broadcastCancelled(intent);
									cancelToken = null;
									break handling;
								}
								cancelToken = null;
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								cancelToken = null;
								break handling;
							}
							
							// Update
							cacheMap.setPath(key, path);
							cacheMap.setFlag(key, true);
							cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
							
							// Save
							if (cacheMapFilename!=null && cacheMapFilename.length()>0) {
								// The save phase gets its own token, replacing the one already
								// cleared after the load.
								token = cancelToken = new CancelTokenImpl();
								try {
									cacheMap.save(this, cacheMapFilename, token);
									
									// Was this cancelled?
									if (token.isCancelled()) {
										broadcastCancelled(intent);
										break handling;
										
									} else {
										cancelToken = null;
										
										// We succeeded!
										Intent saveIntent = new Intent();
										saveIntent.setAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
										saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Returning the request's extras lets receivers match the
										// key and cache file.
										if (intent!=null) saveIntent.putExtras(intent.getExtras());
										broadcastManager.sendBroadcast(saveIntent);
										break handling;
										
									}
									
								} catch (IOException e) {
									// After a failed save, control falls out of the if to the
									// ERROR broadcast below.
									e.printStackTrace();
									
								}
							}
							
							// Reached only when the save threw an IOException, since every other
							// outcome of the save breaks out of the block.
							broadcastError(intent);
							
						} else {
							broadcastError(intent);
						}
					} else {
						broadcastError(intent);
					}
				} else {
					broadcastError(intent);
				}
			} else if ("com.example.app.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Nothing else to do for a cancel request
			}
		}
		
		// Remove the foreground service
		if (foregroundActive) {
			foregroundActive = false;
			stopForeground(true);
		}
	}
	
	/**
	 * Builds the broadcast the same way as the SAVED one, differing only in action, and copies the
	 * request's extras.
	 */
	private void broadcastCancelled(Intent intent) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null) saveIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	/**
	 * Used for invalid extras, a failed load other than a missing file, and a failed save.
	 */
	private void broadcastError(Intent intent) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null) saveIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(saveIntent);
	}
}
