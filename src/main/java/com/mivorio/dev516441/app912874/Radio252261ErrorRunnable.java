/*
 * Runnable for a Radio252261 that removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252261ErrorRunnable implements Runnable
{
	final Radio252261 radio;

	Radio252261ErrorRunnable(Radio252261 pRadio)
	{
		radio = pRadio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
