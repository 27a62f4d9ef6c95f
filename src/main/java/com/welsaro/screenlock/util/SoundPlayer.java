/*
 * Plays one uri at a time through a single held MediaPlayer on the notification stream. play2
 * frees any earlier player, then builds and prepares a new one, and stores it in mediaPlayer only
 * once it has started. stop2, isPlaying2 and getDuration read that field, and release must be
 * called to free it.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one sound on the notification stream at a volume given on that stream's scale (0 to its
 * maximum), for previewing the lock sound effect.
 */
public class SoundPlayer {
    private static final String TAG = SoundPlayer.class.getSimpleName();

    private final Context context;
    private MediaPlayer mediaPlayer;

    public SoundPlayer(Context context) {
        // The application context is kept, so a player made from an Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Stops what is playing and plays the uri once. A sound that cannot be opened is not played.
     */
    public void play2(Uri uri, int volume) {
        release();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The float cast keeps the division from truncating: volume 5 on a stream whose maximum is
        // 7 gives a gain of about 0.71, where integer division would give 0.
        float level = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.logDebug(TAG, "play2 " + uri + " " + e.getMessage());
            // The failed player is freed here, and mediaPlayer is still null from the release
            // above, so getDuration then returns -1.
            player.release();
            return;
        }
        player.setVolume(level, level);
        player.start();
        mediaPlayer = player;
    }

    public void stop2() {
        if (isPlaying2()) {
            mediaPlayer.stop();
        }
    }

    public boolean isPlaying2() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** The length of the last sound played in ms, or -1 when none could be played. */
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
