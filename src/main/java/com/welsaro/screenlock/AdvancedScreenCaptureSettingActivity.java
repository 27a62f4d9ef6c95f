/*
 * Builds a screen-capture settings list. onCreate fills arrayList with row keys, chosen by storage
 * mount state, ad status, SDK level and remote config. SettingsAdapter inflates one row per key
 * and tags each row view with that key. Clicks are dispatched by the tag to handlers that change
 * AppSettings and then find the row again with findViewWithTag to refresh its text or checkbox.
 * The screen-capture-warning flag is shared state: while it is true the file-format and folder
 * dialogs offer every choice, and while false they show only a system-default entry and ignore
 * picks.
 */
package com.welsaro.screenlock;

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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is identified by one string key; the same key is the row view's tag, which is how
 * clicks and refreshes locate the row.
 */
@SuppressLint("Registered")
public class AdvancedScreenCaptureSettingActivity extends BaseActivity {
    private static final String TAG = AdvancedScreenCaptureSettingActivity.class.getSimpleName();

    protected ListView listView;
    protected SettingsAdapter adapter;
    /**
     * Ordered row keys, filled only in onCreate; its size is the adapter count, and each
     * position's key picks the layout in getView.
     */
    private final List<String> arrayList = new ArrayList<>();
    /**
     * Parallel to listDirectoryDesc: index i here is the stored folder type and index i there is
     * its dialog label, so both lists must grow together.
     */
    private final ArrayList<String> listDirectoryType = new ArrayList<>();
    private final ArrayList<String> listDirectoryDesc = new ArrayList<>();
    /**
     * Loaded from AppSettings and matched case-insensitively against listDirectoryType to
     * preselect a folder choice; it stays null when storage was not mounted, in which case no
     * SAVE_FOLDER row exists to open that dialog.
     */
    private String selectedDirectoryType;
    /**
     * Path shown as the save-folder row's second line and written back to AppSettings together
     * with the folder type.
     */
    private String savePath;
    /**
     * Last seen value of RemoteConfig.isFeatureOff3(); onResume compares against it so the
     * show-result row is refreshed only when the value changes.
     */
    private boolean lastIsVip;
    /**
     * Set when the user is sent to accessibility settings from the bypass row; onResume consumes
     * it once on return.
     */
    private boolean bBypassSystemPermission = false;
    private final AdapterView.OnItemClickListener mItemClickListener = (parent, view, position, id) -> onItemClick(parent, view, position, id);

    /**
     * Starts ScreenCaptureSettingVariantActivity, not this class. NEW_TASK lets a non-Activity
     * context start it, and CLEAR_TOP clears activities above an existing instance. The fade
     * transition applies only to an Activity context, since overridePendingTransition is an
     * Activity method.
     */
    public static void launch(Context context) {
        Intent intent;
        intent = new Intent(context, ScreenCaptureSettingVariantActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected String getScreenName() {
        return "Screen_Capture_Setting";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1000 is the one launchDirectoryPicker uses; a null result intent, as on
        // cancel, returns early.
        if (requestCode == 1000) {
            if (data == null) return;
            data.getData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set xml view layout
        setContentView(R.layout.activity_advanced_setting);
        listView = findViewById(R.id.listview);

        // Folder choices and the SAVE_FOLDER key are set up only when external storage is mounted;
        // otherwise the list begins at FILE_FORMAT.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            selectedDirectoryType = AppSettings.getInstance().getScreenCaptureFolderType();
            savePath = AppSettings.getInstance().getScreenCaptureCustomPath();

            listDirectoryType.clear();
            listDirectoryDesc.clear();

            listDirectoryType.add("TYPE_DIRECTORY_PICTURES");
            listDirectoryDesc.add(AppSettings.ScreenshotPicturesDir);

            listDirectoryType.add("TYPE_DIRECTORY_DCIM");
            listDirectoryDesc.add(AppSettings.ScreenshotDcimDir);

            listDirectoryType.add("TYPE_DIRECTORY_ROOT");
            listDirectoryDesc.add(AppSettings.ScreenshotDir);

            // isCustomDirectoryAllowed returns false, so the folder dialog lists exactly the three
            // fixed folders.
            if (isCustomDirectoryAllowed()) {
                listDirectoryType.add("TYPE_DIRECTORY_CUSTOM");
                listDirectoryDesc.add(getString(R.string.choose_directory));
            }

            arrayList.add("SAVE_FOLDER");
        }
        // Keys are appended in a fixed order, e.g. on Android 10+ with storage mounted, ads shown
        // and show-result enabled: SAVE_FOLDER, FILE_FORMAT, COUNTDOWN, AD_SPACE,
        // BYPASS_WARNING_MSG, SHOW_RESULT, FAKE_ITEM_END.
        arrayList.add("FILE_FORMAT");
        arrayList.add("COUNTDOWN");

        if (!ScreenLockUtils.isAdFree()) {
            arrayList.add("AD_SPACE");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayList.add("BYPASS_WARNING_MSG");
        }
        if (RemoteConfig.isShowResultEnabled()) {
            arrayList.add("SHOW_RESULT");
        }
        // The spacer key is always last; the adapter disables it, and isLastItem relies on it
        // being the final entry.
        arrayList.add("FAKE_ITEM_END");
        // The adapter is created only after arrayList is complete, because getCount and getView
        // read the list directly.
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mItemClickListener);

        lastIsVip = RemoteConfig.isFeatureOff3();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and nulling listView lets the delayed clearBypassWarning, which
        // checks for null, do nothing after destroy.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update vip view if necessary
        boolean currentIsVip = RemoteConfig.isFeatureOff3();
        if (currentIsVip != lastIsVip) {
            // vip state changed: show hide vip icon
            lastIsVip = currentIsVip;

            if (listView != null) {
                // findViewWithTag only finds rows currently built; an off-screen row is not
                // touched here and picks up the new state from settings when getView builds it.
                View targetView = listView.findViewWithTag("SHOW_RESULT");

                if (targetView != null) {
                    updateShowResultCheckbox(targetView, true);
                }
            }
        }

        if (bBypassSystemPermission) {
            // Cleared first so the accessibility check runs only once per trip to the settings
            // screen.
            bBypassSystemPermission = false;

            if (ScreenLockUtils.isAppAccessibilityEnabledForContext(ScreenLockUtils.getAppContext())) {
                // If the user enabled the accessibility service meanwhile, the warning flag is
                // cleared after 500 ms on this thread's looper.
                new Handler().postDelayed(this::clearBypassWarning, 500);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The checkbox is checked when the warning is off. Turning it on requires the accessibility
     * service; if that is disabled, the method flags the trip and opens accessibility settings,
     * leaving the setting unchanged until onResume. Turning it off sets the warning flag true.
     * Either change redraws the checkbox and notifies the adapter, so the format and folder rows
     * switch between real values and the system-default text.
     */
    protected void onBypassWarningClicked() {
        if (listView.findViewWithTag("BYPASS_WARNING_MSG") == null) return;
        View targetView = listView.findViewWithTag("BYPASS_WARNING_MSG");

        if (targetView != null) {
            SLCheckBox checkView = targetView.findViewById(R.id.checkbox);
            // The current state is read from the checkbox itself, so it must already reflect
            // AppSettings, which updateBypassWarningCheckbox ensures.
            final boolean bCheckedOld = checkView.isChecked();

            if (!bCheckedOld) {
                if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(ScreenLockUtils.getAppContext())) {
                    bBypassSystemPermission = true;
                    ScreenLockUtils.openAccessibilitySettings(ScreenLockUtils.getAppContext(), false);
                    return;
                }
                AppSettings.getInstance().setScreenCaptureWarning(false);

            } else {
                AppSettings.getInstance().setScreenCaptureWarning(true);
            }

            updateBypassWarningCheckbox(targetView, true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same effect as turning the bypass on, used after returning from accessibility settings; the
     * listView null check matters because it runs delayed.
     */
    private void clearBypassWarning() {
        if (listView != null && listView.findViewWithTag("BYPASS_WARNING_MSG") != null) {
            // remove warning
            View targetView = listView.findViewWithTag("BYPASS_WARNING_MSG");
            AppSettings.getInstance().setScreenCaptureWarning(false);

            updateBypassWarningCheckbox(targetView, true);
            adapter.notifyDataSetChanged();
        }
    }

    protected void showCountdownDialog() {
        CountdownDialog inlineCountdownDialog = new CountdownDialog();
        // Stored in milliseconds but shown in whole seconds, e.g. 3000 becomes 3 and 2500 becomes
        // 2 by integer division; the pick comes back through onCountdownSelected.
        int screenCaptureCountdown = AppSettings.getInstance().getScreenCaptureCountdown();
        int seconds = screenCaptureCountdown / 1000;
        inlineCountdownDialog.setSeconds(seconds);
        inlineCountdownDialog.setCallback(this::onCountdownSelected);
        inlineCountdownDialog.show(getFragmentManager(), "BlockScreenCountdownSettingDialogFragment");
    }

    protected void onFileFormatClicked() {
        showFileFormatDialog();
    }

    protected void onSaveFolderClicked() {
        showSaveFolderDialog();
    }

    /**
     * Toggles the show-result setting and redraws its checkbox; if the row is not currently built,
     * the click changes nothing.
     */
    protected void onShowResultClicked() {
        if (listView.findViewWithTag("SHOW_RESULT") == null)
            return;

        View targetView = listView.findViewWithTag("SHOW_RESULT");

        if (targetView != null) {
            boolean shouldShowResult = AppSettings.getInstance().isScreenCaptureResult();
            AppSettings.getInstance().setScreenCaptureResult(!shouldShowResult);
            updateShowResultCheckbox(targetView, true);
        }
    }

    private void showFileFormatDialog() {
        // Index 0 is JPEG and 1 is PNG, matching updateFileFormatText, which shows PNG only for 1.
        int selectedIndex = AppSettings.getInstance().getScreenshotExtension();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_Dialog);
        String[] choiceItems;
        if (AppSettings.getInstance().isScreenCaptureWarning()) {
            choiceItems = new String[]{"JPEG", "PNG"};
        } else {
            // With the warning flag off, only a system-default entry is offered, preselected at
            // index 0; onFileFormatSelected then ignores the pick.
            choiceItems = new String[]{getString(R.string.use_system_default)};
            selectedIndex = 0;
        }
        alertDialogBuilder.setSingleChoiceItems(choiceItems, selectedIndex,
                (dialog, which) -> onFileFormatSelected(dialog, which));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.show();
    }

    /**
     * The directory picker needs Lollipop or later and does nothing below it; its result arrives
     * in onActivityResult under request code 1000, and a SecurityException is only logged.
     */
    private void launchDirectoryPicker() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(intent, 1000);
        } catch (SecurityException error) {
            Logger.logDebug(TAG, "launchDefaultSoundEffectChooser no default ringtone picker " + error.getMessage());
        }
    }

    private void showSaveFolderDialog() {
        // Preselects the first folder type matching selectedDirectoryType, ignoring case, or index
        // 0 if none matches, e.g. TYPE_DIRECTORY_DCIM gives index 1.
        int selectedIndex = 0, size = listDirectoryType.size();

        for (int i = 0; i < size; i++) {
            if (selectedDirectoryType.equalsIgnoreCase(listDirectoryType.get(i))) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_Dialog);
        final String[] choiceItems;

        if (AppSettings.getInstance().isScreenCaptureWarning()) {
            // Labels come from listDirectoryDesc in the same order as listDirectoryType, so the
            // chosen index maps straight back to a type.
            choiceItems = listDirectoryDesc.toArray(new String[listDirectoryDesc.size()]);
        } else {
            choiceItems = new String[]{getString(R.string.use_system_default)};
            selectedIndex = 0;
        }

        alertDialogBuilder.setSingleChoiceItems(choiceItems, selectedIndex,
                (dialog, which) -> onSaveFolderSelected(dialog, which));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.show();
    }

    private boolean isCustomDirectoryAllowed() {
        return false;
    }

    /**
     * In system-default mode the single entry is not stored and the dialog just closes; otherwise
     * the index, 0 for JPEG or 1 for PNG, is saved before the row text is refreshed.
     */
    private void onFileFormatSelected(DialogInterface dialog, int which) {
        if (!AppSettings.getInstance().isScreenCaptureWarning()) {
            dialog.dismiss();
            return;
        }
        AppSettings.getInstance().setScreenshotExtension(which);

        if (listView.findViewWithTag("FILE_FORMAT") == null) return;
        View targetView = listView.findViewWithTag("FILE_FORMAT");

        if (targetView != null) {
            updateFileFormatText(targetView);
        }
        dialog.dismiss();
    }

    /**
     * Maps the chosen index to a folder type and its path constant. The custom type opens the
     * directory picker and skips saving. The three fixed folders write type and path to
     * AppSettings together so the two stay paired.
     */
    private void onSaveFolderSelected(DialogInterface dialog, int which) {
        if (!AppSettings.getInstance().isScreenCaptureWarning()) {
            dialog.dismiss();
            return;
        }
        // which is a valid index here, because the choices were built from listDirectoryDesc,
        // which is parallel to listDirectoryType.
        selectedDirectoryType = listDirectoryType.get(which);
        boolean shouldSave = true;

        if (listDirectoryType.get(which).equalsIgnoreCase("TYPE_DIRECTORY_CUSTOM")) {
            launchDirectoryPicker();
            shouldSave = false;
        } else if (listDirectoryType.get(which).equalsIgnoreCase("TYPE_DIRECTORY_PICTURES")) {
            selectedDirectoryType = "TYPE_DIRECTORY_PICTURES";
            savePath = AppSettings.ScreenshotPicturesDir;

        } else if (listDirectoryType.get(which).equalsIgnoreCase("TYPE_DIRECTORY_DCIM")) {
            selectedDirectoryType = "TYPE_DIRECTORY_DCIM";
            savePath = AppSettings.ScreenshotDcimDir;

        } else if (listDirectoryType.get(which).equalsIgnoreCase("TYPE_DIRECTORY_ROOT")) {
            selectedDirectoryType = "TYPE_DIRECTORY_ROOT";
            savePath = AppSettings.ScreenshotDir;
        }

        // update UI to display new save path
        if (shouldSave) {
            if (listView.findViewWithTag("SAVE_FOLDER") == null) return;

            View targetView = listView.findViewWithTag("SAVE_FOLDER");
            if (targetView != null) {
                updateSaveFolderText(targetView);
            }
            AppSettings.getInstance().setScreenCaptureFolderType(selectedDirectoryType);
            AppSettings.getInstance().setScreenCaptureCustomPath(savePath);
        }
        dialog.dismiss();
    }

    private void onCountdownSelected(int seconds) {
        // Converts the dialog's seconds back to stored milliseconds, e.g. 5 becomes 5000; 0 is
        // shown as feature off.
        AppSettings.getInstance().setScreenCaptureCountdown(seconds * 1000);

        if (listView.findViewWithTag("COUNTDOWN") == null)
            return;

        View targetView = listView.findViewWithTag("COUNTDOWN");

        if (targetView != null) {
            updateCountdownText(targetView);
        }
    }

    /**
     * Dispatches on the key that getView set as the row tag; AD_SPACE has no branch, and the
     * spacer row is disabled, so neither reacts to clicks.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        Object tagObj = view.getTag();
        if (!(tagObj instanceof String)) return;
        String tag = (String) tagObj;

        if (tag.equalsIgnoreCase("BYPASS_WARNING_MSG")) {
            onBypassWarningClicked();

        } else if (tag.equalsIgnoreCase("SHOW_RESULT")) {
            onShowResultClicked();

        } else if (tag.equalsIgnoreCase("COUNTDOWN")) {
            showCountdownDialog();

        } else if (tag.equalsIgnoreCase("SAVE_FOLDER")) {
            onSaveFolderClicked();

        } else if (tag.equalsIgnoreCase("FILE_FORMAT")) {
            onFileFormatClicked();
        }
    }

    /**
     * Called through the adapter's notifyItemClick each time a row view is built; it does nothing
     * here.
     */
    protected void onItemTagClicked(String tag) {
        //update this method in subclass
    }

    private void updateBypassWarningCheckbox(View targetView, boolean animated) {
        // The checkbox shows the inverse of the warning flag, so checked means the warning is off;
        // getView passes false to set it without animation on first bind.
        final boolean bChecked = !(AppSettings.getInstance().isScreenCaptureWarning());

        if (animated) {
            SLCheckBox checkView = targetView.findViewById(R.id.checkbox);
            checkView.setChecked(bChecked);
        } else {
            SLCheckBox checkView = targetView.findViewById(R.id.checkbox);
            checkView.setCheckedNoAnimation(bChecked);
        }
    }

    private void updateShowResultCheckbox(View targetView, boolean animated) {
        View vipView = targetView.findViewById(R.id.vip);
        if (vipView != null) {
            // The VIP badge shows while isFeatureOff3 is true; INVISIBLE keeps its layout space,
            // so the row does not shift.
            vipView.setVisibility(RemoteConfig.isFeatureOff3() ? View.VISIBLE : View.INVISIBLE);
        }

        final boolean bChecked = AppSettings.getInstance().isScreenCaptureResult();
        if (animated) {
            SLCheckBox checkView = targetView.findViewById(R.id.checkbox);
            checkView.setChecked(bChecked);
        } else {
            SLCheckBox checkView = targetView.findViewById(R.id.checkbox);
            checkView.setCheckedNoAnimation(bChecked);
        }
    }

    private void updateSaveFolderText(View targetView) {
        // The real save path is shown only while the warning flag is true; otherwise the row reads
        // system default.
        if (AppSettings.getInstance().isScreenCaptureWarning()) {
            ((TextView) targetView.findViewById(R.id.text2)).setText(savePath);
        } else {
            ((TextView) targetView.findViewById(R.id.text2)).setText(R.string.use_system_default);
        }
    }

    private void updateFileFormatText(View targetView) {
        if (AppSettings.getInstance().isScreenCaptureWarning()) {
            if (AppSettings.getInstance().getScreenshotExtension() == 1)
                ((TextView) targetView.findViewById(R.id.text2)).setText("PNG");
            else
                ((TextView) targetView.findViewById(R.id.text2)).setText("JPEG");
        } else {
            ((TextView) targetView.findViewById(R.id.text2)).setText(R.string.use_system_default);
        }
    }

    private void updateCountdownText(View targetView) {
        TextView textView = targetView.findViewById(R.id.text2);
        // E.g. 3000 ms gives 3 and the plural seconds text with 3; anything under 1000 ms gives 0
        // and shows feature off.
        final int seconds = AppSettings.getInstance().getScreenCaptureCountdown() / 1000;
        if (seconds <= 0) {
            textView.setText(R.string.feature_off);
        } else {
            textView.setText(getResources().getQuantityString(R.plurals.duration_seconds,
                    seconds, seconds));
        }
    }

    /**
     * Positions map to keys in arrayList; getItem returns null and getItemId returns 0, because
     * rows are found by their view tags instead.
     */
    class SettingsAdapter extends BaseAdapter {
        /**
         * The ad row is inflated once and the same view is returned on every bind.
         */
        private View adSpaceView;
        final LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Resources resource = getResources();

            View linearLayout;
            String preferenceTag = arrayList.get(position);

            if (preferenceTag.equalsIgnoreCase("AD_SPACE")) {
                if (adSpaceView == null) {
                    adSpaceView = inflater.inflate(R.layout.ad_space, parent, false);
                }
                linearLayout = adSpaceView;

            } else if (preferenceTag.equalsIgnoreCase("FAKE_ITEM_END")) {
                linearLayout = inflater.inflate(R.layout.listview_item_space, parent, false);

            } else if (preferenceTag.equalsIgnoreCase("BYPASS_WARNING_MSG")) {
                linearLayout = createTwoLineCheckboxItem(resource.getString(R.string.bypass_system_warning_message),
                        resource.getString(R.string.disable_screenshot_warning_message), position);
                updateBypassWarningCheckbox(linearLayout, false);

            } else if (preferenceTag.equalsIgnoreCase("SHOW_RESULT")) {
                linearLayout = createSwitchItem(parent, resource.getString(R.string.show_screenshot_after_taking), position);
                updateShowResultCheckbox(linearLayout, false);

            } else if (preferenceTag.equalsIgnoreCase("SAVE_FOLDER")) {
                linearLayout = createTwoLineItem(resource.getString(R.string.screen_capture_directory_title), "", position);
                updateSaveFolderText(linearLayout);

            } else if (preferenceTag.equalsIgnoreCase("COUNTDOWN")) {
                linearLayout = createTwoLineItem(resource.getString(R.string.screen_capture_countdown), "", position);
                updateCountdownText(linearLayout);

            } else if (preferenceTag.equalsIgnoreCase("FILE_FORMAT")) {
                linearLayout = createTwoLineItem(resource.getString(R.string.image_file_format), "", position);
                updateFileFormatText(linearLayout);

            } else {
                // An unrecognized key yields null with no tag and no posted callback.
                linearLayout = null;
            }

            if (linearLayout != null) {
                linearLayout.setTag(preferenceTag);
                parent.postDelayed(() -> notifyItemClick(preferenceTag), 5);
            }
            return linearLayout;
        }

        private void notifyItemClick(String preferenceTag) {
            onItemTagClicked(preferenceTag);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the trailing spacer is disabled, so it takes no clicks.
            return !arrayList.get(position).equalsIgnoreCase("FAKE_ITEM_END");
        }

        private View createTwoLineItem(final String title, final String content, int position) {
            // Inflated with a null parent, so the root's layout attributes from XML are not
            // applied.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_2linetext, null);
            applyItemBackground(view, position);

            ((TextView) view.findViewById(R.id.text1)).setText(title);
            ((TextView) view.findViewById(R.id.text2)).setText(content);
            return view;
        }

        private View createSwitchItem(ViewGroup parent, final String title, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_1linetext_checkbox, parent, false);
            applyItemBackground(view, position);
            ((TextView) view.findViewById(R.id.text1)).setText(title);
            return view;
        }

        private View createTwoLineCheckboxItem(final String title, final String content, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_2linetext_checkbox, null, false);
            applyItemBackground(view, position);

            TextView titleView = view.findViewById(R.id.text1);
            titleView.setText(title);

            TextView descView = view.findViewById(R.id.text2);
            descView.setText(content);
            return view;
        }

        /**
         * Position 0 is never last. Positions at count minus 2 or beyond are last because the
         * final entry is the spacer, e.g. with a count of 7, positions 5 and 6. Otherwise a row is
         * last when the next row is disabled.
         */
        private boolean isLastItem(int position) {
            if (position <= 0) {
                return false;
            }

            if (position >= getCount() - 2) {
                return true;
            }
            return !isEnabled(position + 1);
        }

        /**
         * Position 0 is first. Since only the final spacer is disabled, and a position equal to
         * the count returns false earlier, no later position is treated as first.
         */
        private boolean isFirstItem(int position) {
            if (position <= 0) {
                return true;
            }

            if (position >= getCount()) {
                return false;
            }
            return !isEnabled(position - 1);
        }

        /**
         * Picks a rounded top, bottom, both or plain background from isFirstItem and isLastItem,
         * applied to the background child if the layout has one, else to the row root.
         */
        private void applyItemBackground(View parentView, int position) {
            if (parentView == null) return;
            final boolean hasHeader = isFirstItem(position);
            final boolean hasFooter = isLastItem(position);

            View backgroundView = parentView.findViewById(R.id.background);
            if (backgroundView == null) {
                backgroundView = parentView;
            }

            if (hasHeader && hasFooter) {
                backgroundView.setBackgroundResource(R.drawable.list_item_background_top_bottom);

            } else if (hasHeader) {
                backgroundView.setBackgroundResource(R.drawable.list_item_background_top);

            } else if (hasFooter) {
                backgroundView.setBackgroundResource(R.drawable.list_item_background_bottom);

            } else {
                backgroundView.setBackgroundResource(R.drawable.list_item_background);
            }
        }
    }
}
