/*
 * Reads the player type by constant name from the private "PodcastPreferences" file, falling back
 * to STREAM when unset; a name no PlayerType constant has makes valueOf throw.
 */
package com.cynelor.laguamysearch;

import android.content.Context;

/**
 * The player settings kept in preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
