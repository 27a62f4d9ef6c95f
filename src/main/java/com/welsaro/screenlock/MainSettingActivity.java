/*
 * Builds a list of string tags and renders, labels and dispatches every row by switching on the
 * tag, so position matters only for display order. Three rows are on/off toggles whose summary
 * reads the current AppSettings flag and which refresh the list after a change. The other rows
 * open another screen or dialog. Turning on the floating button or notification shortcut goes
 * through the icon chooser. Its result comes back to onActivityResult, which enables the feature
 * with the picked icon.
 */
package com.welsaro.screenlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the main settings list, one row per feature whose screen nothing else
 * opens.
 */
public class MainSettingActivity extends BaseActivity {

    /**
     * Tags in display order; each tag needs a case in getRowTitle and onRowClicked, and in
     * getRowSummary if it shows a state, or it shows the raw tag and does nothing when tapped.
     */
    private final List<String> rows = new ArrayList<>();
    private ListView listView;
    private SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        rows.add("FLOATING_BUTTON");
        rows.add("NOTIFICATION_SHORTCUT");
        rows.add("SHAKE");
        rows.add("SHAKE_SETTINGS");
        rows.add("FAKE_POWER_OFF");
        rows.add("ADVANCED");
        rows.add("DONATE");

        listView = findViewById(R.id.listview);
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected String getScreenName() {
        return "MainSetting";
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * No row-level update: the whole list is rebound, which rereads every summary.
     */
    public void updateShakeItemState() {
        refreshAdapter();
    }

    /**
     * Goes on with the feature the permission guide was opened for: the icon chooser of that
     * shortcut type (1 home shortcut, 2 floating button, 3 notification shortcut).
     */
    public void requestPermission(int shortcutType) {
        // Both arguments are the shortcut type; onActivityResult matches its request code against
        // the same numbers 2 and 3.
        IconChooserActivity.launchIconChooser(this, shortcutType, shortcutType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or an empty result changes nothing and skips the refresh.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        IconInfo icon = data.getParcelableExtra("selectedIcon");
        // 2 is the floating button and 3 the notification shortcut; any other code, such as 1,
        // only refreshes the list.
        if (requestCode == 2) {
            ScreenLockUtils.updateFloatingShortcut(this, true, icon);
        } else if (requestCode == 3) {
            ScreenLockUtils.displayNotification2(this, true, icon, false);
        }
        refreshAdapter();
    }

    private String getRowTitle(String tag) {
        switch (tag) {
            case "FLOATING_BUTTON":
                return getString(R.string.floating_shortcut);
            case "NOTIFICATION_SHORTCUT":
                return getString(R.string.notification_shortcut);
            case "SHAKE":
                return getString(R.string.shake_to_lock);
            case "SHAKE_SETTINGS":
                return getString(R.string.shake_phone_action);
            case "FAKE_POWER_OFF":
                return getString(R.string.fake_power_off_settings);
            case "ADVANCED":
                return getString(R.string.advanced_settings);
            case "DONATE":
                return getString(R.string.donate);
            default:
                return tag;
        }
    }

    private String getRowSummary(String tag) {
        switch (tag) {
            case "FLOATING_BUTTON":
                return getString(AppSettings.getInstance().isFloatingShortcutEnabled() ? R.string.state_on : R.string.state_off);
            case "NOTIFICATION_SHORTCUT":
                return getString(AppSettings.getInstance().isNotificationEnabled() ? R.string.state_on : R.string.state_off);
            case "SHAKE":
                return getString(AppSettings.getInstance().isShakePhoneEnabled() ? R.string.state_on : R.string.state_off);
            // Rows without a state return an empty summary, which getView hides.
            default:
                return "";
        }
    }

    private void onRowClicked(String tag) {
        switch (tag) {
            case "FLOATING_BUTTON":
                // Switching off needs no permission and no icon, so it happens at once.
                if (AppSettings.getInstance().isFloatingShortcutEnabled()) {
                    ScreenLockUtils.updateFloatingShortcut(this, false, null);
                    refreshAdapter();
                } else if (PermissionRequestDialog.needsPermission(3) || !VendorSettingsHelper.canDrawOverlays(this)) {
                    PermissionRequestDialog.newInstance(getFragmentManager(), 3, true);
                } else {
                    requestPermission(2);
                }
                break;
            case "NOTIFICATION_SHORTCUT":
                // The notification shortcut has no permission check here and goes straight to the
                // chooser when off.
                if (AppSettings.getInstance().isNotificationEnabled()) {
                    ScreenLockUtils.displayNotification2(this, false, null, false);
                    refreshAdapter();
                } else {
                    requestPermission(3);
                }
                break;
            case "SHAKE":
                onShakeClicked();
                break;
            case "SHAKE_SETTINGS":
                PhoneShakingAdvancedActivity.start(this);
                break;
            case "ADVANCED":
                AdvancedSettingActivity.openAdvancedSettingVariant(this);
                break;
            case "FAKE_POWER_OFF":
                FakePowerOffSettingsDialog.showFakePowerOffSettings(getFragmentManager());
                break;
            case "DONATE":
                startActivity(new Intent(this, DonateActivity.class));
                break;
        }
    }

    /** Turns shake to lock on (after the permission guide, when one is needed) or off. */
    private void onShakeClicked() {
        AppSettings settings = AppSettings.getInstance();
        // Only switching on can need the guide, and switching off always goes through; e.g. off
        // with needsPermission(5) true shows the guide and leaves the flag off.
        if (!settings.isShakePhoneEnabled() && PermissionRequestDialog.needsPermission(5)) {
            PermissionRequestDialog.newInstance(getFragmentManager(), 5, false);
            return;
        }
        // The flag is written before ShakePhoneService.enableService runs, and the row summary is
        // redrawn afterwards.
        settings.setShakePhoneEnabled(!settings.isShakePhoneEnabled());
        ShakePhoneService.enableService(this);
        updateShakeItemState();
    }

    private final AdapterView.OnItemClickListener itemClickListener =
            (parent, view, position, id) -> onRowClicked(rows.get(position));

    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows get title, summary and visibility reset on every bind, so a recycled
            // view never keeps another row's text or a hidden summary.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(MainSettingActivity.this).inflate(R.layout.listitem_2linetext, parent, false);
            String tag = rows.get(position);
            view.setTag(tag);
            ((TextView) view.findViewById(R.id.text1)).setText(getRowTitle(tag));
            TextView summary = view.findViewById(R.id.text2);
            String text = getRowSummary(tag);
            summary.setText(text);
            summary.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
