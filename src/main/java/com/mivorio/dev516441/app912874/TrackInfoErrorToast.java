/*
 * Removes dialog 3 from the given Radio252264 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio252264 radio;
	
	TrackInfoErrorToast(Radio252264 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
