package com.mivorio.dev516441.app912874;

import android.widget.Toast;

final class Radio252266$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the long toast reports failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio252266$18(Radio252266 radio252266)
    {
        this$0 = radio252266;
    }

    final Radio252266 this$0;
}
