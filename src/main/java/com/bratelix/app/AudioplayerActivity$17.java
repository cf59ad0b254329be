package com.bratelix.app;

/**
 * Fills the activity's track fields from the loaded info. When info is null the artist, album and
 * genre fall back to empty strings.
 */
final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity outer;
	final AudioItem item;
    
	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
    
    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);
        
		AudioplayerActivity.resetTrackInfo(outer);
        outer.itemTitle = item.title;
		if (info!=null) {
			outer.artist = info.artist;
			outer.album = info.album;
			outer.genre = info.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.lyrics = "";
		outer.itemUrl = item.url;
		AudioplayerActivity.refreshDisplay(outer);
		// infoLoaded is set only after the display has been refreshed with the new fields.
		outer.infoLoaded = true;
        
        AudioplayerActivity.clearPlayback(outer);
		outer.showDialog(2);
    }
}
