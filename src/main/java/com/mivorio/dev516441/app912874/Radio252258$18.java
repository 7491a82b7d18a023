/*
 * Closes dialog 3 and reports, through a long toast, that track info could not be fetched.
 */
package com.mivorio.dev516441.app912874;

import android.widget.Toast;

class Radio252258$18 implements Runnable {
  final Radio252258 activity;

  Radio252258$18(Radio252258 activity) {
    this.activity = activity;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void run() {
    this.activity.removeDialog(3);
    // The activity itself serves as the toast's Context.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
