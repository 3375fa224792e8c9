/*
 * A runnable that TrackInfoCallback posts to the UI thread on failure: it removes dialog 3 and
 * shows a long toast.
 */
package com.cynelor.laguamysearch;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio571694 owner;
	
	TrackInfoFailedRunnable(Audio571694 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
