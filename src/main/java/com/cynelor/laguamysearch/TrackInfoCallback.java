package com.cynelor.laguamysearch;

/**
 * Passes fetched details for one item to the owning activity.
 */
final class TrackInfoCallback implements TrackInfoFetcher.Listener {
	final Audio571694 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio571694 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo details) {
		owner.showTrackInfo(item, details);
	} 

	@Override
	public final void onError(String res, int errorCode) {
		// only error codes -3 and -1 carry a response worth keeping
		if (errorCode == -3 || errorCode == -1) {
			// Each call overwrites the field, so only the latest failing response is kept.
			owner.lastBadHtml = res;
		}
		owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
	}	

}
