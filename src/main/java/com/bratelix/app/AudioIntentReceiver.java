/*
 * A broadcast receiver whose onReceive returns without acting on the context or intent.
 */
package com.bratelix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intentionally does nothing
	}
	
}
