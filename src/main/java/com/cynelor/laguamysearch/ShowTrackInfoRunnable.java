/*
 * A runnable that fills the owner activity's track-info fields from an AudioItem alone, leaving
 * artist, album, year and shoutcast blank. It then removes dialog 3, goes fullscreen and shows
 * dialog 2.
 */
package com.cynelor.laguamysearch;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio571694 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio571694 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.revertOrientation();
		owner.keepOrientation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setFullscreen();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
