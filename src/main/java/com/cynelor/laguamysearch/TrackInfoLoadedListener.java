/*
 * Fills the owner's track-info fields from the item and the loaded tags, leaving artist, album and
 * year blank when tags is null. It then removes dialog 3, goes fullscreen and shows dialog 2,
 * keeping the orientation only just before the dialog appears.
 */
package com.cynelor.laguamysearch;

final class TrackInfoLoadedListener implements TrackTagsListener {
	final Audio571694 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio571694 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags) {
		owner.removeDialog(3);
		owner.revertOrientation();
		owner.trackInfoTitle = item.title;
		if (tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setFullscreen();
		owner.showingTrackInfo = true;
		owner.keepOrientation();
		owner.showDialog(2);
	}
}
