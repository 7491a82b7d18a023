/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info was
 * unavailable.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio252257 owner;
		
	TrackInfoErrorTask(Radio252257 owner) {
		this.owner = owner; 
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(
          owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG
        ).show();
	}

}
