/*
 * Dismisses the metadata dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252248$18 implements Runnable {
	final Radio252248 radio;
	
	Radio252248$18(Radio252248 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio252248.DIALOG_GET_METADATA);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
