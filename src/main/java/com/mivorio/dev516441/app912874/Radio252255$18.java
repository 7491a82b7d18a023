/*
 * Runnable that closes the loading progress dialog and reports, in a long toast, that track info
 * could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252255$18 implements Runnable {
	
    final Radio252255 radio;
	
	Radio252255$18(Radio252255 radio) {
    	this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows the loading progress
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
