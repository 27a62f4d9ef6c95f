/*
 * Shows four sliders for the music, alarm, notification and ring volumes through the system
 * AudioManager. onCreate gets the AudioManager, and onCreateDialog, which the fragment lifecycle
 * calls later, inflates the layout and seeds each slider with its stream's current volume, its
 * maximum and, on API 28 and above, its minimum. One shared listener finds the stream by comparing
 * the slider object and sets that stream's volume without UI or sound. On API 24 and above, a
 * refused change opens the notification policy settings when access is missing. onDestroy clears
 * the AudioManager and notifies the optional listener.
 */
package com.welsaro.screenlock;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

/**
 * Each slider writes its stream at once while it moves, so there is nothing to undo on close.
 * ringSeekBar drives STREAM_RING.
 */
public class VolumeControlDialog extends CustomDialogFragment {
    private static final String TAG = VolumeControlDialog.class.getSimpleName();

    private View dialogView;
    private SeekBar notificationSeekBar;
    private SeekBar musicSeekBar;
    private SeekBar alarmSeekBar;
    private SeekBar ringSeekBar;
    /**
     * Set in onCreate and cleared in onDestroy; setupSeekBars and the listener need it non-null,
     * so they work only between those two calls.
     */
    private AudioManager audioManager;
    /**
     * Optional; it is told when the fragment is destroyed.
     */
    private VolumeDialogListener callback;

    public interface VolumeDialogListener {
        void onDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void setupSeekBars() {
        // The max and currentMediaVolume variables are reused for each of the four streams in
        // turn.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        musicSeekBar = (SeekBar) dialogView.findViewById(R.id.music_volume);
        musicSeekBar.setProgress(currentMediaVolume);
        // getStreamMinVolume needs API 28, so on older versions the bar keeps its default minimum
        // of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            musicSeekBar.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC));
        }
        musicSeekBar.setMax(max);
        Drawable thumb = musicSeekBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        Drawable progress = musicSeekBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        // The listener is attached last on each bar, so seeding the progress and range does not
        // write the volume back to the stream.
        musicSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        alarmSeekBar = (SeekBar) dialogView.findViewById(R.id.alarm_volume);
        alarmSeekBar.setProgress(currentMediaVolume);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            alarmSeekBar.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM));
        }
        alarmSeekBar.setMax(max);
        thumb = alarmSeekBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        progress = alarmSeekBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        alarmSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        notificationSeekBar = (SeekBar) dialogView.findViewById(R.id.notification_volume);
        notificationSeekBar.setProgress(currentMediaVolume);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            notificationSeekBar.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_NOTIFICATION));
        }
        notificationSeekBar.setMax(max);
        thumb = notificationSeekBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        progress = notificationSeekBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(),R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        notificationSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        ringSeekBar = (SeekBar) dialogView.findViewById(R.id.ring_volume);
        ringSeekBar.setProgress(currentMediaVolume);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringSeekBar.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_RING));
        }
        ringSeekBar.setMax(max);
        thumb = ringSeekBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        progress = ringSeekBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        ringSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
    }

    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // From API 24, changing a volume in a way that would toggle Do Not Disturb throws
            // SecurityException unless the app has notification policy access, so only this branch
            // catches it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // Bars are matched by identity; a bar not in this list changes no stream. Flag
                    // 0 sets the volume without showing system UI or playing a sound.
                    if (seekBar == notificationSeekBar) {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
                    } else if (seekBar == musicSeekBar) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } else if (seekBar == alarmSeekBar) {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                    } else if (seekBar == ringSeekBar) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                    }
                } catch (SecurityException e) {
                    Logger.logDebug(TAG,"onProgressChanged SecurityException:" + e.getMessage() + progress);
                    NotificationManager notificationManager = (NotificationManager) getContext().
                            getApplicationContext().
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    // The settings screen opens only when access is still missing; if access is
                    // granted, the failure is only logged.
                    if (null != notificationManager &&
                            notificationManager.isNotificationPolicyAccessGranted() == false) {
                        ScreenLockUtils.openNotificationPolicySettings();
                    }
                }
            } else {
                // Same dispatch as above without the exception handling.
                if (seekBar == notificationSeekBar) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
                } else if (seekBar == musicSeekBar) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } else if (seekBar == alarmSeekBar) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                } else if (seekBar == ringSeekBar) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated and the bars are seeded before the base class builds the dialog,
        // which requires audioManager from onCreate.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.volume_control_setting, null);
        setContentView(dialogView);
        setupSeekBars();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy()");
        // onDismissed runs from onDestroy, so it also fires when the fragment is destroyed for
        // reasons other than a user close, such as the host activity being torn down.
        audioManager = null;
        if (null != callback) {
            callback.onDismissed();
        }
        super.onDestroy();
    }

    public void setCallback(VolumeDialogListener callback) {
        this.callback = callback;
    }
}
