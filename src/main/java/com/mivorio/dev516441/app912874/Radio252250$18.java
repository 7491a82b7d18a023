/*
 * Removes dialog 3 on the Radio252250 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252250$18 implements Runnable {
    final Radio252250 radio;

    Radio252250$18(Radio252250 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
