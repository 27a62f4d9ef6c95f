/*
 * Shows the screen recorder settings as a list of rows keyed by string tags and saves each change
 * to ScreenRecorderPrefs. onCreate builds the tag list, whose order is the row order, and hands it
 * to SettingsListAdapter. The adapter inflates one row per tag, stamps the tag on the row and asks
 * the activity to fill it from the stored prefs. A tap goes through onItemClick, by that tag, to a
 * toggle or a single-choice dialog. Each handler saves the new value, then finds the visible row
 * by tag and redraws only that row; folder type and path are fields shared by the folder dialog
 * and its row.
 */
package com.welsaro.screenlock.screenrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaro.screenlock.CountdownDialog;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class BaseActivity extends com.welsaro.screenlock.BaseActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    protected SettingsListAdapter adapter;
    /**
     * Last RemoteConfig.isFeatureOff5 value seen, so onResume redraws the SHOW_RESULT row only
     * when that value has changed since onCreate or the previous resume.
     */
    private boolean lastVipState;
    protected ListView listView;
    /**
     * Folder type string, matched case-insensitively against folderTypes; it and saveFolderPath
     * are loaded in onCreate only when external storage is mounted, and only then does a
     * SAVE_FOLDER row exist to open the dialog that reads them.
     */
    private String saveFolderType;
    private String saveFolderPath;

    /**
     * Row tags in display order; the adapter holds this same list, so its size is the row count.
     */
    private final List<String> itemTags = new ArrayList<>();
    /**
     * Parallel lists: picking label i of folderLabels in the folder dialog stores type i of
     * folderTypes.
     */
    private final ArrayList<String> folderTypes = new ArrayList<>();
    private final ArrayList<String> folderLabels = new ArrayList<>();

    /**
     * Opens ScreenRecorderSettingVariantActivity. NEW_TASK lets a non-activity context start it,
     * and CLEAR_TOP reuses an instance already in the task instead of stacking another; the fade
     * override applies only when the caller is an activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ScreenRecorderSettingVariantActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    // Hook methods for subclass to override
    private boolean supportsCustomDirectory() {
        // While this returns false, onCreate puts only the DCIM entry in the folder lists.
        return false;
    }

    /**
     * Runs about 5 ms after the adapter builds each row, with that row's tag; empty here.
     */
    protected void onItemShown(String tag) {
    }

    /**
     * Flips the stored show-result flag and animates the checkbox to match. If no attached view
     * carries the tag, the method returns before touching the pref.
     */
    protected void onShowResultClick() {
        if (listView.findViewWithTag("SHOW_RESULT") == null) {
            return;
        }
        View itemView = listView.findViewWithTag("SHOW_RESULT");
        if (itemView != null) {
            ScreenRecorderPrefs.getInstance().setShowResult(!ScreenRecorderPrefs.getInstance().isShowResult());
            refreshShowResultItem(itemView, true);
        }
    }

    protected void onCountdownClick() {
        CountdownDialog dialog = new CountdownDialog();
        // Prefs keep the countdown in milliseconds and the dialog works in whole seconds, e.g.
        // 3000 ms shows as 3; integer division drops any remainder, so 2500 ms shows as 2.
        dialog.setSeconds(ScreenRecorderPrefs.getInstance().getCountdown() / 1000);
        dialog.setCallback(this::applyCountdown);
        dialog.show(getFragmentManager(), "CountdownSettingDialogFragment");
    }

    /**
     * Stores seconds back as milliseconds, e.g. 5 becomes 5000. The pref is saved before the row
     * lookup, so the value persists even when the row isn't found, and the row shows it the next
     * time the adapter builds it.
     */
    private void applyCountdown(int seconds) {
        ScreenRecorderPrefs.getInstance().setCountdown(seconds * 1000);
        // Refresh countdown item to show current value
        View itemView = listView.findViewWithTag("COUNTDOWN");
        if (itemView == null) {
            return;
        }
        refreshCountdownItem(itemView);
    }

    /**
     * Protected, so a subclass can route this tap elsewhere; the default opens the two-choice
     * audio dialog.
     */
    protected void onAudioSourceClick() {
        showAudioSourceDialog();
    }

    protected void onResolutionClick() {
        showResolutionDialog();
    }

    protected void onSaveFolderClick() {
        showSaveFolderDialog();
    }

    /**
     * Same pattern as onShowResultClick: the stored flag is flipped only when the tagged row is
     * found.
     */
    protected void onScreenOffStopClick() {
        if (listView.findViewWithTag("SCREEN_OFF_STOP") == null) {
            return;
        }
        View itemView = listView.findViewWithTag("SCREEN_OFF_STOP");
        if (itemView != null) {
            ScreenRecorderPrefs.getInstance().setScreenOffStop(!ScreenRecorderPrefs.getInstance().isScreenOffStop());
            refreshScreenOffStopItem(itemView, true);
        }
    }

    protected void onShakeStopClick() {
        if (listView.findViewWithTag("SHAKE_STOP") == null) {
            return;
        }
        View itemView = listView.findViewWithTag("SHAKE_STOP");
        if (itemView != null) {
            ScreenRecorderPrefs.getInstance().setShakeStop(!ScreenRecorderPrefs.getInstance().isShakeStop());
            refreshShakeStopItem(itemView, true);
        }
    }

    /**
     * The vip icon shows when RemoteConfig.isFeatureOff5 is true; INVISIBLE keeps its space so the
     * row layout doesn't shift. fromUserAction chooses animated setChecked for taps and
     * setCheckedNoAnimation when the adapter builds the row.
     */
    private void refreshShowResultItem(View convertView, boolean fromUserAction) {
        View vipIcon = convertView.findViewById(R.id.vip);
        if (vipIcon != null) {
            vipIcon.setVisibility(RemoteConfig.isFeatureOff5() ? View.VISIBLE : View.INVISIBLE);
        }

        boolean showResult = ScreenRecorderPrefs.getInstance().isShowResult();
        if (fromUserAction) {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setChecked(showResult);
        } else {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setCheckedNoAnimation(showResult);
        }
    }

    private void refreshCountdownItem(View convertView) {
        TextView extraText = (TextView) convertView.findViewById(R.id.text2);
        // Zero or less reads as off. Otherwise seconds is passed twice, once to pick the plural
        // form and once as the format argument, e.g. 10 gives the plural text filled with 10.
        int seconds = ScreenRecorderPrefs.getInstance().getCountdown() / 1000;
        if (seconds <= 0) {
            extraText.setText(R.string.feature_off);
        } else {
            extraText.setText(getResources().getQuantityString(R.plurals.duration_seconds, seconds, seconds));
        }
    }

    private void refreshAudioSourceItem(View convertView) {
        TextView extraText = (TextView) convertView.findViewById(R.id.text2);
        extraText.setText(ScreenRecorderPrefs.getInstance().getAudioSourceName());
    }

    private void refreshResolutionItem(View convertView) {
        TextView extraText = (TextView) convertView.findViewById(R.id.text2);
        int profileId = ScreenRecorderPrefs.getInstance().getResolution();
        // The row shows the label of the stored profile id, as given by
        // ScreenRecorderConfig.getProfileLabel.
        extraText.setText(ScreenRecorderConfig.getProfileLabel(profileId));
    }

    private void refreshSaveFolderItem(View convertView) {
        TextView extraText = (TextView) convertView.findViewById(R.id.text2);
        extraText.setText(saveFolderPath);
    }

    private void refreshScreenOffStopItem(View convertView, boolean fromUserAction) {
        // The checkbox is the inverse of the stored flag, since it reads as keep recording: a
        // stored screenOffStop of true shows unchecked, and a tap that flips the flag flips the
        // box.
        boolean continueOnScreenOff = !ScreenRecorderPrefs.getInstance().isScreenOffStop();
        if (fromUserAction) {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setChecked(continueOnScreenOff);
        } else {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setCheckedNoAnimation(continueOnScreenOff);
        }
    }

    private void refreshShakeStopItem(View convertView, boolean fromUserAction) {
        boolean enabled = ScreenRecorderPrefs.getInstance().isShakeStop();
        if (fromUserAction) {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setChecked(enabled);
        } else {
            ((SLCheckBox) convertView.findViewById(R.id.checkbox)).setCheckedNoAnimation(enabled);
        }
        // The sensitivity button shows only while shake-stop is on; GONE removes its space. Each
        // refresh that shows it sets the listener again, replacing the previous one.
        ImageView settingButton = (ImageView) convertView.findViewById(R.id.setting_btn);
        if (enabled) {
            settingButton.setVisibility(View.VISIBLE);
            settingButton.setOnClickListener(this::onSensitivityButtonClick);
        } else {
            settingButton.setVisibility(View.GONE);
        }
    }

    private void onSensitivityButtonClick(View view) {
        showSensitivityDialog();
    }

    protected void showSensitivityDialog() {
        // The stored sensitivity is used directly as the checked index, 0 low, 1 medium, 2 high,
        // and the tapped index is stored the same way.
        int current = ScreenRecorderPrefs.getInstance().getShakeStopSensitivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.sensitivity_low));
        items.add(getString(R.string.sensitivity_medium));
        items.add(getString(R.string.sensitivity_high));
        // Saving on the tap and dismissing makes the dialog a one-tap picker with no OK button;
        // the shake row shows no sensitivity text, so no row is refreshed.
        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), current, (dialog, which) -> {
            ScreenRecorderPrefs.getInstance().setShakeStopSensitivity(which);
            dialog.dismiss();
        });
        builder.setCancelable(true);
        builder.show();
    }

    // Dialogs
    private void showAudioSourceDialog() {
        // The stored audio source is the index into these two choices: 0 no sound, 1 mic.
        int currentIndex = ScreenRecorderPrefs.getInstance().getAudioSource();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setSingleChoiceItems(new String[]{
                getString(R.string.audio_source_no_sound),
                getString(R.string.audio_source_mic)
        }, currentIndex, this::onAudioSourceChosen);
        builder.setCancelable(true);
        builder.show();
    }

    private void onAudioSourceChosen(DialogInterface dialog, int which) {
        // Saved before the row lookup, so the choice persists even when the row isn't found.
        ScreenRecorderPrefs.getInstance().setAudioSource(which);
        if (listView.findViewWithTag("AUDIO_SOURCE") == null) {
            return;
        }
        View itemView = listView.findViewWithTag("AUDIO_SOURCE");
        if (itemView != null) {
            refreshAudioSourceItem(itemView);
        }
        dialog.dismiss();
    }

    private void showResolutionDialog() {
        int currentId = ScreenRecorderPrefs.getInstance().getResolution();
        // Maps the stored profile id to its position among the supported profiles. An id not in
        // the list pre-checks index 0, and since the loop has no break, the last match wins when
        // ids repeat.
        ArrayList<ScreenRecorderConfig.ProfileOption> profiles = ScreenRecorderConfig.getSupportedProfiles();
        String[] labels = new String[profiles.size()];
        int currentIndex = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).profileId == currentId) {
                currentIndex = i;
            }
            labels[i] = profiles.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        // The lambda captures this profiles list, so the tapped index maps back to the same list
        // the labels came from.
        builder.setSingleChoiceItems(labels, currentIndex, (dialog, which) -> onResolutionChosen(profiles, dialog, which));
        builder.setCancelable(true);
        builder.show();
    }

    private void onResolutionChosen(ArrayList<ScreenRecorderConfig.ProfileOption> profiles, DialogInterface dialog, int which) {
        // Stores the profile id rather than the index, so the choice holds even if the supported
        // list is ordered differently next time.
        ScreenRecorderPrefs.getInstance().setResolution(profiles.get(which).profileId);
        if (listView.findViewWithTag("RESOLUTION") == null) {
            return;
        }
        View itemView = listView.findViewWithTag("RESOLUTION");
        if (itemView != null) {
            refreshResolutionItem(itemView);
        }
        dialog.dismiss();
    }

    private void showSaveFolderDialog() {
        // The first case-insensitive match of the current type wins; an unknown type pre-checks
        // index 0.
        int currentIndex = 0;
        for (int i = 0; i < folderTypes.size(); i++) {
            if (saveFolderType.equalsIgnoreCase(folderTypes.get(i))) {
                currentIndex = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setSingleChoiceItems(folderLabels.toArray(new String[folderLabels.size()]), currentIndex, this::onSaveFolderChosen);
        builder.setCancelable(true);
        builder.show();
    }

    private void openDirectoryPicker() {
        // ACTION_OPEN_DOCUMENT_TREE exists from API 21, so older releases return without
        // launching. The result comes back to onActivityResult under PICK_DOCUMENT_TREE_CODE.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.addCategory("android.intent.category.DEFAULT");
        try {
            startActivityForResult(intent, PICK_DOCUMENT_TREE_CODE);
        } catch (SecurityException e) {
            Logger.logDebug(TAG, "launchDefaultSoundEffectChooser no default ringtone picker " + e.getMessage());
        }
    }

    /**
     * For the custom type nothing is written to prefs and the row isn't refreshed, because the
     * path comes from the picker; saveFolderType still changes in memory. Pictures and DCIM each
     * take a fixed directory as the path.
     */
    private void onSaveFolderChosen(DialogInterface dialog, int which) {
        saveFolderType = folderTypes.get(which);
        boolean needUpdate = true;
        if (folderTypes.get(which).equalsIgnoreCase("TYPE_DIRECTORY_CUSTOM")) {
            needUpdate = false;
            openDirectoryPicker();
        } else if (folderTypes.get(which).equalsIgnoreCase("TYPE_DIRECTORY_PICTURES")) {
            saveFolderType = "TYPE_DIRECTORY_PICTURES";
            saveFolderPath = AppSettings.ScreenshotPicturesDir;
        } else if (folderTypes.get(which).equalsIgnoreCase("TYPE_DIRECTORY_DCIM")) {
            saveFolderType = "TYPE_DIRECTORY_DCIM";
            saveFolderPath = ScreenRecorderConfig.outputDirectory;
        }

        if (needUpdate) {
            // The prefs writes come after this row lookup, so they happen only when the
            // SAVE_FOLDER row is found.
            if (listView.findViewWithTag("SAVE_FOLDER") == null) {
                return;
            }
            View itemView = listView.findViewWithTag("SAVE_FOLDER");
            if (itemView != null) {
                refreshSaveFolderItem(itemView);
            }

            ScreenRecorderPrefs.getInstance().setCustomPath(saveFolderPath);
            ScreenRecorderPrefs.getInstance().setFolderType(saveFolderType);
        }
        dialog.dismiss();
    }

    // Adapter
    public static class SettingsListAdapter extends BaseAdapter {
        /**
         * Weak, so the adapter doesn't keep the activity alive; getView reads it on each call.
         */
        private final WeakReference<BaseActivity> activityRef;
        final LayoutInflater inflater;
        private final Resources resources;
        private final List<String> tags;
        /**
         * Inflated once and returned for every AD_SPACE request, so the ad row keeps the same view
         * across redraws.
         */
        private View adSpaceView;

        public SettingsListAdapter(BaseActivity activity, List<String> items) {
            activityRef = new WeakReference<>(activity);
            tags = items;
            inflater = LayoutInflater.from(activity);
            resources = activity.getResources();
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        /**
         * Rows are identified by the tag set on each view, not by item or id.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Ignores convertView and builds a new row on each call, except the cached ad row, so a
         * recycled view never shows another tag's content. Each row gets its item string as view
         * tag, which onItemClick and findViewWithTag rely on. An unknown tag returns null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = tags.get(position);
            View convertView1 = null;
            BaseActivity activity = activityRef.get();
            if (item.equalsIgnoreCase("AD_SPACE")) {
                if (adSpaceView == null) {
                    adSpaceView = inflater.inflate(R.layout.ad_space, parent, false);
                }
                convertView1 = adSpaceView;
            } else if (item.equalsIgnoreCase("FAKE_ITEM_END")) {
                convertView1 = inflater.inflate(R.layout.listview_item_space, parent, false);
            } else if (item.equalsIgnoreCase("SHOW_RESULT")) {
                convertView1 = createCheckboxItem(parent, resources.getString(R.string.show_recording_after_stop), position);
                activity.refreshShowResultItem(convertView1, false);
            } else if (item.equalsIgnoreCase("SAVE_FOLDER")) {
                convertView1 = createTwoLineItem(resources.getString(R.string.screen_capture_directory_title), "", position);
                activity.refreshSaveFolderItem(convertView1);
            } else if (item.equalsIgnoreCase("COUNTDOWN")) {
                convertView1 = createTwoLineItem(resources.getString(R.string.screen_capture_countdown), "", position);
                activity.refreshCountdownItem(convertView1);
            } else if (item.equalsIgnoreCase("AUDIO_SOURCE")) {
                convertView1 = createTwoLineItem(resources.getString(R.string.audio_source), "", position);
                activity.refreshAudioSourceItem(convertView1);
            } else if (item.equalsIgnoreCase("RESOLUTION")) {
                convertView1 = createTwoLineItem(resources.getString(R.string.video_resolution), "", position);
                activity.refreshResolutionItem(convertView1);
            } else if (item.equalsIgnoreCase("SCREEN_OFF_STOP")) {
                convertView1 = createCheckboxItem(parent, resources.getString(R.string.keep_recording_screen_off), position);
                activity.refreshScreenOffStopItem(convertView1, false);
            } else if (item.equalsIgnoreCase("SHAKE_STOP")) {
                convertView1 = createCheckboxItem(parent, resources.getString(R.string.shake_stop_recording), position);
                activity.refreshShakeStopItem(convertView1, false);
            }
            if (convertView1 != null) {
                convertView1.setTag(item);
                // Posting to the parent runs onItemShown on the UI thread after getView has
                // returned the row.
                parent.postDelayed(() -> activity.onItemShown(item), 5);
            }
            return convertView1;
        }

        private View createCheckboxItem(ViewGroup parent, String title, int position) {
            ViewGroup convertView = (ViewGroup) inflater.inflate(R.layout.listitem_1linetext_checkbox, parent, false);
            applyItemBackground(convertView, position);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            text1.setText(title);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // FAKE_ITEM_END is the only disabled row, so it can't be tapped and marks the ends of
            // groups for the background logic.
            return !tags.get(position).equalsIgnoreCase("FAKE_ITEM_END");
        }

        /**
         * Position 0 is never a bottom. Any position at or after getCount()-2 is, as is a row
         * followed by a disabled one. With all nine tags, SHAKE_STOP at 7 is a bottom since 7 >=
         * 9-2.
         */
        private boolean isBottomItem(int position) {
            if (position <= 0) {
                return false;
            } else if (position >= getCount() - 2) {
                return true;
            }
            return !isEnabled(position + 1);
        }

        /**
         * Position 0 is always a top; otherwise a row is a top only when the row above is
         * disabled. AD_SPACE is enabled, so the row after it isn't treated as a top.
         */
        private boolean isTopItem(int position) {
            if (position <= 0) {
                return true;
            } else if (position >= getCount()) {
                return false;
            }
            return !isEnabled(position - 1);
        }

        /**
         * Picks one of four backgrounds from the top and bottom flags; a row that is both gets the
         * top_bottom drawable. It paints R.id.background when the layout has one, else the whole
         * row.
         */
        private void applyItemBackground(View v, int currentPosition) {
            if (v == null) {
                return;
            }
            boolean isTopItem = isTopItem(currentPosition);
            boolean isBottomItem = isBottomItem(currentPosition);
            View vBg = v.findViewById(R.id.background);
            if (vBg == null) {
                vBg = v;
            }
            if (isTopItem && isBottomItem) {
                vBg.setBackgroundResource(R.drawable.list_item_background_top_bottom);
            } else if (isTopItem) {
                vBg.setBackgroundResource(R.drawable.list_item_background_top);
            } else if (isBottomItem) {
                vBg.setBackgroundResource(R.drawable.list_item_background_bottom);
            } else {
                vBg.setBackgroundResource(R.drawable.list_item_background);
            }
        }

        private View createTwoLineItem(String title, String subtitle, int position) {
            // Inflated with a null parent, unlike the checkbox rows, so the layout root's layout
            // attributes aren't resolved against the list.
            ViewGroup twoLineItem = (ViewGroup) inflater.inflate(R.layout.listitem_2linetext, null);
            applyItemBackground(twoLineItem, position);
            TextView tv = (TextView) twoLineItem.findViewById(R.id.text1);
            tv.setText(title);
            TextView tv2 = (TextView) twoLineItem.findViewById(R.id.text2);
            tv2.setText(subtitle);
            return twoLineItem;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_advanced_setting);
        listView = (ListView) findViewById(R.id.listview);
        // The save folder fields and the SAVE_FOLDER row are set up only with external storage
        // mounted; otherwise the list starts at COUNTDOWN.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            saveFolderType = ScreenRecorderPrefs.getInstance().getFolderType();
            saveFolderPath = ScreenRecorderPrefs.getInstance().getCustomPath();
            folderTypes.clear();
            folderLabels.clear();
            folderTypes.add("TYPE_DIRECTORY_DCIM");
            folderLabels.add(ScreenRecorderConfig.outputDirectory);
            if (supportsCustomDirectory()) {
                folderTypes.add("TYPE_DIRECTORY_CUSTOM");
                folderLabels.add(getString(R.string.choose_directory));
            }
            itemTags.add("SAVE_FOLDER");
        }

        itemTags.add("COUNTDOWN");
        itemTags.add("AUDIO_SOURCE");
        itemTags.add("RESOLUTION");
        // The ad row sits between RESOLUTION and SHOW_RESULT unless
        // ScreenLockUtils.isAlwaysAllowed returns true.
        if (!ScreenLockUtils.isAlwaysAllowed()) {
            itemTags.add("AD_SPACE");
        }
        itemTags.add("SHOW_RESULT");
        itemTags.add("SCREEN_OFF_STOP");
        itemTags.add("SHAKE_STOP");
        // Last row on purpose: isBottomItem treats getCount()-2 as the last real row.
        itemTags.add("FAKE_ITEM_END");

        adapter = new SettingsListAdapter(this, itemTags);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Baseline for onResume's change check.
        lastVipState = RemoteConfig.isFeatureOff5();
    }

    private final AdapterView.OnItemClickListener itemClickListener = this::onItemClick;

    /**
     * Dispatches on the tag set in getView; a view without a String tag, and the AD_SPACE and
     * FAKE_ITEM_END tags, do nothing.
     */
    private void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Object tag = v.getTag();
        if (!(tag instanceof String)) {
            return;
        }
        String itemTag = (String) tag;
        if (itemTag.equalsIgnoreCase("SHOW_RESULT")) {
            onShowResultClick();
        } else if (itemTag.equalsIgnoreCase("COUNTDOWN")) {
            onCountdownClick();
        } else if (itemTag.equalsIgnoreCase("AUDIO_SOURCE")) {
            onAudioSourceClick();
        } else if (itemTag.equalsIgnoreCase("RESOLUTION")) {
            onResolutionClick();
        } else if (itemTag.equalsIgnoreCase("SAVE_FOLDER")) {
            onSaveFolderClick();
        } else if (itemTag.equalsIgnoreCase("SCREEN_OFF_STOP")) {
            onScreenOffStopClick();
        } else if (itemTag.equalsIgnoreCase("SHAKE_STOP")) {
            onShakeStopClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter and clears the field; onResume checks listView for null before
        // using it.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A redraw runs only on a change, and it updates the vip icon on the SHOW_RESULT row; the
        // checkbox goes through the animated path.
        boolean vip = RemoteConfig.isFeatureOff5();
        if (vip != lastVipState) {
            lastVipState = vip;
            if (listView != null) {
                View itemView = listView.findViewWithTag("SHOW_RESULT");
                if (itemView != null) {
                    refreshShowResultItem(itemView, true);
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar up arrow behaves the same as back.
        onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_DOCUMENT_TREE_CODE) {
            if (data == null) {
                return;
            }
            data.getData();
        }
    }

    /**
     * Request code shared by the launch in openDirectoryPicker and the check in onActivityResult.
     */
    private static final int PICK_DOCUMENT_TREE_CODE = 1000;

    @Override
    protected String getScreenName() {
        return "Screen_Record_Setting";
    }
}
