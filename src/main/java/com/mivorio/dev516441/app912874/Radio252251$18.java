/*
 * A runnable for the failure case: it closes dialog 3 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252251$18 implements Runnable {
    final Radio252251 outer;

    Radio252251$18(Radio252251 radio252251) {
        outer = radio252251;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
