/*
 * Lets the user pick a sound effect and its volume; the choice is saved under SoundEffect keys in
 * the Settings prefs when OK is pressed. onCreate starts a background HandlerThread with a
 * SoundHandler. initViews then loads the saved choice and posts a message that resolves the
 * volume, refreshes the name button and seek bar on the UI thread, and plays a preview. Tapping
 * the name opens the ringtone picker, an audio document picker, or a chooser between them;
 * onActivityResult stores the new URI and name and posts the same kind of message. The UI thread
 * and the handler thread share soundUri, soundName, volume, duration, fromDefault and player.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.SoundPlayer;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectDialog extends CustomDialogFragment {
    private final static String TAG = SoundEffectDialog.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell a ringtone picker result from a file picker
     * result.
     */
    private static final int REQUEST_PICK_SOUND_EFFECT_FROM_DEFAULT = 1000;
    private static final int REQUEST_PICK_SOUND_EFFECT_FROM_FILE = 2000;
    private SettingsPrefs settings;
    private PermissionRequester permissionHelper;
    /**
     * True when the sound came from the ringtone picker; saved as SoundEffectFromDefault.
     */
    private boolean fromDefault = true;
    private String soundUri;
    private SeekBar volumeSeekBar;
    /**
     * -1 means no volume is stored yet; the handler then replaces it with the current notification
     * stream volume.
     */
    private int volume = -1;
    private SoundPlayer player;
    private Button soundNameButton;
    private View rootView;
    /**
     * Length reported by the last preview, saved as SoundEffectDuration; it stays -1 if no preview
     * has played.
     */
    private int duration = -1;
    private String soundName;
    /**
     * Background thread whose looper runs SoundHandler, so audio setup and playback stay off the
     * UI thread. It is created in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread = null;
    private SoundHandler handler = null;

    /**
     * On API 16 and lower this returns true without a query. Otherwise it is true only when some
     * activity matches the picker intent, and a SecurityException from the query counts as
     * unavailable.
     */
    public static boolean isRingtonePickerAvailable(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT <= 16) {
            return true;
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        List<ResolveInfo> activities = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (SecurityException e) {
            return false;
        }
        return (activities != null && activities.size() > 0);
    }
    public static boolean isAudioPickerAvailable(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent;
        // Builds the same intent that launchFilePicker sends, so this check matches what will
        // actually be launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("audio/*");

        List<ResolveInfo> activities = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (SecurityException e) {
            return false;
        }
        return (activities != null && activities.size() > 0);
    }

    private void initViews() {
        ((TextView) rootView.findViewById(R.id.sound_name_label)).setText(R.string.sound_name_label);
        soundNameButton = rootView.findViewById(R.id.sound_name_button);
        soundNameButton.setOnClickListener(this::onSoundNameClick);

        ((TextView) rootView.findViewById(R.id.sound_volume_label)).setText(R.string.sound_volume_label);
        volumeSeekBar = rootView.findViewById(R.id.seek_volume);
        volumeSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        volumeSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        volumeSeekBar.setOnSeekBarChangeListener(volumeListener);

        // Reading prefs here needs settings, and posting below needs handler, so onCreate creates
        // both before calling initViews.
        soundUri = settings.getString("SoundEffectUri", null);
        volume = settings.getInt("SoundEffectVolume", -1);
        fromDefault = settings.getBoolean("SoundEffectFromDefault", true);
        soundName = settings.getString("SoundEffectName", "");

        // With no saved URI, the default notification sound is used and its title replaces any
        // saved name. If no Ringtone can be made for it, the saved name stays.
        if (TextUtils.isEmpty(soundUri)) {
            soundUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(soundUri));
            if (ringtone != null) {
                soundName = ringtone.getTitle(getActivity());
            }
        }


        // The message runs on the handler thread, which resolves the volume and fills in the UI.
        if (fromDefault) {
            handler.sendEmptyMessage(SoundHandler.MSG_SOUND_FROM_DEFAULT);
        } else {
            handler.sendEmptyMessage(SoundHandler.MSG_SOUND_FROM_FILE);
        }
    }

    private final SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() { // 創造匿名內部元件的語法
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Every change updates volume, including setProgress calls made from the handler. Only
            // user drags play a preview at the new level.
            volume = progress;
            if (fromTouch) {
                playPreview();
            }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }; // OnSeekBarChangeListener end

    /**
     * If both pickers are present, the user chooses between them; if only the ringtone picker is,
     * it opens directly. Otherwise the file picker is opened, whether or not a matching app was
     * found.
     */
    private void onSoundNameClick(View v) {
        boolean ringtoneAvailable = isRingtonePickerAvailable(getActivity());
        boolean audioAvailable = isAudioPickerAvailable(getActivity());
        if (ringtoneAvailable && audioAvailable) {
            showSourceChooser();
        } else {
            if (ringtoneAvailable) {
                launchRingtonePicker();
            } else {
                launchFilePicker();
            }
        }
    }
    private void onSourceSelected(AlertDialog dialog, AdapterView adapterView, View view, int i, long l) {
        // Indexes follow the order of items in showSourceChooser: 0 is the system sound and 1 is a
        // file. The dialog is dismissed for any index.
        if (i == 0) {
            launchRingtonePicker();
        }
        else if (i == 1) {
            launchFilePicker();
        }
        dialog.dismiss();
    }

    private void saveSettings() {
        // Without a URI the dialog closes and nothing is saved.
        if (TextUtils.isEmpty(soundUri)) {
            dismiss();
            return;
        }
        // Volume is read from the seek bar at save time, so the stored value is exactly what the
        // seek bar shows.
        volume = volumeSeekBar.getProgress();
        settings.putString("SoundEffectUri", soundUri);
        settings.putInt("SoundEffectVolume", volume);
        settings.putInt("SoundEffectDuration", duration);
        settings.putBoolean("SoundEffectFromDefault", fromDefault);
        // Saving also marks the effect as enabled.
        settings.putBoolean("SoundEffectEnabled", true);
        settings.putString("SoundEffectName", soundName);

        Activity activity = getActivity();
        // Only an AdvancedSettingActivity host is asked to refresh its row; with any other host
        // the dialog simply closes.
        if (activity instanceof AdvancedSettingActivity) {
            AdvancedSettingActivity settingActivity = (AdvancedSettingActivity) activity;
            settingActivity.refreshSoundEffectRow();
        }
        dismiss();
    }

    private void launchRingtonePicker() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (permissionHelper == null) {
            permissionHelper = new PermissionRequester(activity);
        }
        // If any storage permission is missing, a request is made and the picker is not opened, so
        // the user must tap again after granting.
        String[] permissions = PermissionRequester.PermissionGroups.storagePermissions;
        if (PermissionRequester.anyDenied(permissions)) {
            permissionHelper.requestPermissionsWithFinish(permissions, false);
            return;
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // On API 17 and up, the media provider's picker is preferred when it resolves. Otherwise,
        // or on a SecurityException, the intent stays open to any picker.
        if (Build.VERSION.SDK_INT > 16) {
            Intent launchIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            launchIntent.setPackage("com.android.providers.media");
            try {
                ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(launchIntent, 0);
                if (resolveInfo != null) {
                    // Prefer the system media provider's picker when it exists
                    intent.setPackage("com.android.providers.media");
                }
            } catch (SecurityException e) {
                // Ignore
            }
        }

        // Lists notification sounds only, without the default or silent entries.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_lock_sound_effect));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        try {
            // A SecurityException is only logged; the dialog stays as it was.
            startActivityForResult(intent, REQUEST_PICK_SOUND_EFFECT_FROM_DEFAULT);
        } catch (SecurityException e) {
            Logger.logDebug(TAG, "launchDefaultSoundEffectChooser no default ringtone picker " + e.getMessage());
        }
    }
    private void launchFilePicker() {
        Intent intent;
        // On KitKat and up, OPEN_DOCUMENT returns a document URI whose read access
        // onActivityResult can make persistent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("audio/*");
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_SOUND_EFFECT_FROM_FILE);
    }
    private void showSourceChooser() {
        // 產生一個Builder物件
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
        // 設定Dialog的標題
        builder.setTitle(R.string.sound_effect_from);
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.listview_no_divider, null, false);
        ListView listView = viewDialog.findViewById(R.id.listview);
        builder.setView(listView);

        // The order of these items defines the indexes handled in onSourceSelected.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.sound_effect_from_system));
        items.add(getString(R.string.sound_effect_from_file));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.listview_item, items);
        listView.setAdapter(adapter);

        builder.setCancelable(true);

        // 顯示Dialog
        AlertDialog dialog = builder.show();

        // The listener is set after show() because it needs the shown dialog in order to dismiss
        // it.
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) (adapterView, view, i, l)
                -> onSourceSelected(dialog, adapterView, view, i, l));

    }

    /**
     * Runs on handlerThread's looper; all of its view changes go through runOnUiThread.
     */
    private class SoundHandler extends Handler {
        /**
         * The two source messages follow the same steps, but MSG_SOUND_FROM_FILE also sets
         * fromDefault false. Both end by posting MSG_PLAY_PREVIEW, which runs after the current
         * message on the same thread.
         */
        public static final int MSG_SOUND_FROM_DEFAULT = 0;
        public static final int MSG_SOUND_FROM_FILE = 1;
        public static final int MSG_PLAY_PREVIEW = 2;
        public SoundHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sets the name, the current volume and the seek bar maximum; it must run on the UI
         * thread.
         */
        private void updateSoundUi(int maxVolume) {
            soundNameButton.setText(soundName);
            volumeSeekBar.setProgress(volume);
            volumeSeekBar.setMax(maxVolume);
        }

        private void refreshSoundUi(int maxVolume) {
            soundNameButton.setText(soundName);
            volumeSeekBar.setProgress(volume);
            volumeSeekBar.setMax(maxVolume);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_SOUND_FROM_DEFAULT: {
                    // The fragment may be detached by the time the message runs; in that case the
                    // message is dropped.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    int streamType = AudioManager.STREAM_NOTIFICATION;
                    // 7 is kept only when no AudioManager is returned; otherwise the stream's own
                    // maximum replaces it.
                    int maxVolume = 7; // Default normal sound effect volume
                    Object service = activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if (service instanceof AudioManager) {
                        AudioManager audioManager = (AudioManager) service;

                        // Only the -1 sentinel is replaced, so a saved or dragged volume survives
                        // a change of source.
                        if (volume == -1) {
                            // Default sound effect volume
                            volume = audioManager.getStreamVolume(streamType);
                        }

                        maxVolume = audioManager.getStreamMaxVolume(streamType);
                    }

                    // Copied into an effectively final local so the lambda can use it.
                    final int resolvedMaxVolume = maxVolume;
                    activity.runOnUiThread(() -> updateSoundUi(resolvedMaxVolume));
                    // Stops any preview that is playing before the next one is queued.
                    if (player != null && player.isPlaying2()) {
                        player.stop2();
                    }
                    playPreview();
                } break;

                case MSG_SOUND_FROM_FILE: {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // The file result path does not set this, so the handler marks the source
                    // here.
                    fromDefault = false;

                    int streamType = AudioManager.STREAM_NOTIFICATION;
                    int maxVolume = 7; // Default lock sound effect volume
                    Object service = activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if (service instanceof AudioManager) {
                        AudioManager audioManager = (AudioManager) service;

                        if (volume == -1) {
                            // Default lock sound effect volume
                            volume = audioManager.getStreamVolume(streamType);
                        }

                        maxVolume = audioManager.getStreamMaxVolume(streamType);
                    }

                    final int resolvedMaxVolume = maxVolume;
                    activity.runOnUiThread(() -> refreshSoundUi(resolvedMaxVolume));
                    if (player != null && player.isPlaying2()) {
                        player.stop2();
                    }
                    playPreview();
                } break;

                case MSG_PLAY_PREVIEW: {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Reads the outer field at run time, so the most recently picked URI is the
                    // one played.
                    String soundUri = SoundEffectDialog.this.soundUri;
                    if (TextUtils.isEmpty(soundUri)) {
                        return;
                    }
                    // Reuses the kept player when one exists. A new player is stored in player
                    // below, so later previews and onDestroy can reach it.
                    SoundPlayer previewPlayer = player != null ? player : new SoundPlayer(activity);
                    if (previewPlayer.isPlaying2()) {
                        previewPlayer.stop2();
                        previewPlayer.play2(Uri.parse(soundUri), volume);
                        // duration is read from the player after play2 starts, and it is the value
                        // saveSettings stores.
                        duration = previewPlayer.getDuration();
                    } else {
                        previewPlayer.stop2();
                        previewPlayer.play2(Uri.parse(soundUri), volume);
                        duration = previewPlayer.getDuration();
                    }
                    player = previewPlayer;
                } break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_SOUND_EFFECT_FROM_DEFAULT: {
                // A cancelled picker returns no data and leaves the current choice unchanged.
                if (data == null) {
                    return;
                }
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // A null or empty picked URI keeps the previous choice.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                    return;
                }
                if (TextUtils.isEmpty(uri.toString())) {
                    return;
                }
                soundUri = uri.toString();
                if (TextUtils.isEmpty(soundUri)) {
                    // Fallback
                    uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    soundUri = uri.toString();
                }

                // When a Ringtone can be made for the URI, its title becomes the button text;
                // otherwise the old name stays.
                Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(soundUri));
                if (ringtone != null) {
                    soundName = ringtone.getTitle(activity);
                }
                // Marks the source as the ringtone picker before the handler refreshes and
                // previews.
                fromDefault = true;
                handler.sendEmptyMessage(SoundHandler.MSG_SOUND_FROM_DEFAULT);
            } break;

            case REQUEST_PICK_SOUND_EFFECT_FROM_FILE: {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (uri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Only the read/write grant flags returned with the result are kept, and
                        // takePersistableUriPermission keeps that access across restarts. A
                        // SecurityException is logged, and the URI is still used.
                        final int rights = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        try {
                            getActivity().getContentResolver()
                                    .takePersistableUriPermission(uri, rights);
                        } catch (SecurityException e) {
                            Logger.logDebug(TAG, "REQUEST_PICK_VIBRATE_SOUND_FROM_FILE fail to request permission " + e.getMessage());
                        }
                    }
                    soundUri = uri.toString();
                    if (TextUtils.isEmpty(soundUri)) {
                        return;
                    }
                    // The name is looked up before the message is sent, so the handler can show it
                    // on the button.
                    soundName = ScreenLockUtils.getDisplayNameFromUri(activity, Uri.parse(soundUri));
                    handler.sendEmptyMessage(SoundHandler.MSG_SOUND_FROM_FILE);
                }
            } break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread and its handler must exist before initViews, which posts to handler.
        handlerThread = new HandlerThread(SoundEffectDialog.class.getSimpleName() + "-NoneUIHandlerThread");
        handlerThread.start();
        handler = new SoundHandler(handlerThread.getLooper());

        rootView = getActivity().getLayoutInflater().inflate(R.layout.sound_setting, null);
        settings = new SettingsPrefs(getActivity(), "Settings");
        setContentView(rootView);
        // Cancel closes without saving; OK goes through saveSettings.
        setNegativeButton(android.R.string.cancel, this::dismiss);
        setPositiveButton(android.R.string.ok, () -> saveSettings());

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released first, then queued messages are removed and the looper quits, so
        // pending previews are not run.
        if (player != null) {
            player.release();
            player = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Posting keeps playback on the handler thread; when handler is null, nothing is posted.
     */
    private void playPreview() {
        if (handler != null) {
            handler.sendEmptyMessage(SoundHandler.MSG_PLAY_PREVIEW);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the helper created in launchRingtonePicker receives the result; before that
        // helper exists, only super is called.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
