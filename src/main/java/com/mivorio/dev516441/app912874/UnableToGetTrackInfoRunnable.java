/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio252260 activity;
	
	UnableToGetTrackInfoRunnable(Radio252260 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
