/*
 * Removes dialog 3 on the Radio252249 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Radio252249 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio252249 owner;
}
