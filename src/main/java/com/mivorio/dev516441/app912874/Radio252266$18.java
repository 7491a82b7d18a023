/*
 * Removes the TRACK_INFO_PROGRESS_DIALOG_ID dialog, then shows the unable_to_get_track_info string
 * as a long toast on Radio252266.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252266$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(Radio252266.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio252266$18(Radio252266 radio252266)
    {
        radio = radio252266;
    }

    final Radio252266 radio;
}
