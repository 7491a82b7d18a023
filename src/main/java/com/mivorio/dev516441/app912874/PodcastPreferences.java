package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.preference.PreferenceManager;

/** The stored player type, in the app's default preferences; STREAM until another is stored. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
