package com.mivorio.dev516441.app912874;

/**
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Radio252250$18 implements Runnable {
    final com.mivorio.dev516441.app912874.Radio252250 this$0;

    Radio252250$18(com.mivorio.dev516441.app912874.Radio252250 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
