package com.bratelix.app;

/**
 * Used when no track info is available. The title and URL come from the item, and every other
 * field is blanked.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
	final AudioItem item;
    
	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
    
    @Override
    public void run() {
		outer.removeDialog(3);

        AudioplayerActivity.resetTrackInfo(outer);
        // Playback is cleared before the fields are set, then dialog 3 is swapped for dialog 2.
        AudioplayerActivity.clearPlayback(outer);
        outer.itemTitle = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.lyrics = "";
        outer.itemUrl = item.url;
		AudioplayerActivity.refreshDisplay(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
    }
}
