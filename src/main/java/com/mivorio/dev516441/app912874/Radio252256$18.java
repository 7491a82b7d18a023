/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252256$18
implements Runnable {
    final Radio252256 radio;

    Radio252256$18(Radio252256 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
