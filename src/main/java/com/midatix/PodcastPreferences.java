/*
 * Reads the player type from private preferences; with nothing stored it is STREAM, and a stored
 * name that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.midatix;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.midatix.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
