package com.bratelix.app;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;
    
	AudioplayerActivity$19(AudioplayerActivity activity) {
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
