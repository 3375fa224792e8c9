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
	public final void onError(String streamUrl, int errorCode) {
		// only an HTTP error status or a bad status page marks the stream as not worth fetching again
		if (errorCode == TrackInfoFetcher.ERROR_HTTP_STATUS || errorCode == TrackInfoFetcher.ERROR_BAD_PAGE) {
			// Each call overwrites the field, so only the latest failing stream is kept.
			owner.lastBadHtml = streamUrl;
		}
		owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
	}	

}
