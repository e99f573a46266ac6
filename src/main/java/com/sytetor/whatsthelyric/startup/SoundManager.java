/*
 * Plays short game sound effects through one shared SoundPool, mapping each raw resource id to the
 * id SoundPool returns from load. Loading happens once, either explicitly or lazily on the first
 * play, and also reads the saved volume. toggleMute switches between full and zero volume and
 * saves the choice.
 */
package com.sytetor.whatsthelyric.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.sytetor.whatsthelyric.R;

public class SoundManager {
    private static SoundPool soundPool;
    private static SparseIntArray soundIds;
    private static float volume = 1;

    public static void loadSounds(Context context) {
        // At most eight sounds play at the same time on the music stream.
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseIntArray();
        soundIds.put(R.raw.active_extra_life, soundPool.load(context, R.raw.active_extra_life, 1));
        soundIds.put(R.raw.active_coin, soundPool.load(context, R.raw.active_coin, 2));
        soundIds.put(R.raw.active_shield, soundPool.load(context, R.raw.active_shield, 3));
        soundIds.put(R.raw.active_castle, soundPool.load(context, R.raw.active_castle, 4));
        soundIds.put(R.raw.active_lost_life, soundPool.load(context, R.raw.active_lost_life, 5));
        soundIds.put(R.raw.byte_coin, soundPool.load(context, R.raw.byte_coin, 6));
        // The sounds the screens play.
        int[] played = {R.raw.song_complete, R.raw.level_complete, R.raw.tour_unlock, R.raw.correct,
                R.raw.incorrect, R.raw.backspace, R.raw.click, R.raw.ui_solution_letter_tap};
        for (int id : played) {
            soundIds.put(id, soundPool.load(context, id, 1));
        }
        // A missing saved value means full volume.
        volume = PreferenceManager.getDefaultSharedPreferences(context).getFloat("volume_level", 1f);
    }

    public static boolean isMuted() {
        return volume == 0;
    }

    public static void play(Context context, int key) {
        if (soundPool == null || soundIds == null)
            loadSounds(context);
        // A key never loaded reads as 0 from SparseIntArray; volume applies to both channels, with
        // no loop and normal rate.
        soundPool.play(soundIds.get(key), volume, volume, 1, 0, 1f);
    }

    public static void toggleMute(Context context) {
        // Any non-zero level counts as unmuted, so a saved 0.5 becomes 0 here and a later toggle
        // gives 1, not 0.5.
        volume = isMuted() ? 1f : 0f;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("volume_level", volume);
        editor.apply();
    }
}
