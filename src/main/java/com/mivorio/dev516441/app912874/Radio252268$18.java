/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252268$18 implements Runnable {
	final Radio252268 radio;
	Radio252268$18(Radio252268 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(	radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}
}
