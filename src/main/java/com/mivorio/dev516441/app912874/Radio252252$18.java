/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Radio252252 as the toast's context.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252252$18
    implements Runnable
{

    final Radio252252 radio;

    Radio252252$18(Radio252252 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
