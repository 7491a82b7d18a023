package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252252$18
    implements Runnable
{

    final Radio252252 this$0;

    Radio252252$18(Radio252252 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
