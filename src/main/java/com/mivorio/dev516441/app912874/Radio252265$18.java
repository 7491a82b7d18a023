/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252265$18 implements Runnable {
    final Radio252265 owner;

    Radio252265$18(Radio252265 radio252265) {
        owner = radio252265;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
