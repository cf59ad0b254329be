package com.bratelix.app;

/**
 * Download listener for one audio item that hands its result to the activity.
 */
final class AudioplayerActivity$16 implements AudioResolver.DownloadListener {
    final AudioplayerActivity outer;
	final AudioItem item;
    
	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
    
    @Override
    public void onResult(LoadResult result) {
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
