/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252253$18 implements Runnable {
	final Radio252253 radio;

	Radio252253$18(Radio252253 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
