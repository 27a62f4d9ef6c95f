/*
 * Settings screen for the shake-phone feature. Rows are identified by string tags in items, which
 * onCreate builds in display order; OptionListAdapter turns each tag into a view and stamps the
 * tag on it. A click is routed by tag to either ActionChooserDialog or a single-choice sensitivity
 * dialog. Each choice is stored through FloatingButtonActions or AppSettings, and the matching row
 * is then found by its tag and refreshed in place. Refreshing the sensitivity row also calls
 * ShakePhoneService.enableService when the stored value has changed since it was last seen.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("Registered")
public class PhoneShakingAdvancedActivity extends BaseActivity {
    private static final String TAG = PhoneShakingAdvancedActivity.class.getSimpleName();

    private final AdapterView.OnItemClickListener itemClickListener = this::onListItemClicked;

    protected ListView listView;

    private final ActionChooserDialog.MenuItemListener menuListener = this::onBoomMenuItemSelected;
    protected OptionListAdapter adapter;
    /**
     * Row tags in display order; the adapter reads its count and positions straight from this
     * list, which onCreate fills before the adapter is attached.
     */
    private final List<String> items = new ArrayList<>();
    private int lastSensitivity;

    private void onListItemClicked(AdapterView parent, View view, int position, long id) {
        Object tag = view.getTag();
        // The adapter's getView sets the tags. The ad and spacer rows carry tags that match
        // neither branch below, so clicks on them do nothing.
        if (!(tag instanceof String)) return;
        String tagStr = (String) tag;

        if (tagStr.equalsIgnoreCase("SENSITIVITY")) {
            showSensitivityDialog();
        } else if (tagStr.equalsIgnoreCase("ACTION")) {
            showActionMenu();
        }

    }

    /**
     * Does nothing here; getView calls it with each row's tag shortly after building that row, and
     * subclasses can override it.
     */
    protected void onItemTagSelected(String tag) {
    }

    private void onBoomMenuItemSelected(int flag, BoomMenuItem item) {
        // 2011 matches the flag that showActionMenu passes to ActionChooserDialog.show2, so only
        // answers to that request are handled.
        if (flag == 2011) {
            new FloatingButtonActions(this).setShakePhoneItem(item);
            if (listView != null) {
                // The row is looked up by tag rather than by position because the optional ad row
                // shifts positions.
                View limePosView = listView.findViewWithTag("ACTION");
                if (limePosView != null) updateActionItem(limePosView);
            }

        }
    }

    protected void showActionMenu() {
        ActionChooserDialog.show2(this, 2011, 2011
                , menuListener
                , new FloatingButtonActions(this).getShakePhoneItem());
    }

    protected void showSensitivityDialog() {
        ArrayList<String> idList = new ArrayList<>();
        idList.add(getString(R.string.sensitivity_low));
        idList.add(getString(R.string.sensitivity_medium));
        idList.add(getString(R.string.sensitivity_high));

        int sensitivity = AppSettings.getInstance().getShakePhoneSensitivity();
        // -1 is treated as the first choice so the dialog always has an entry preselected.
        if (sensitivity == -1) sensitivity = 0;
        AlertDialog.Builder eventDialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        // The list index of the chosen entry becomes the stored sensitivity: 0 low, 1 medium, 2
        // high, matching updateSensitivityItem.
        eventDialogBuilder.setSingleChoiceItems(idList.toArray(new String[idList.size()]), sensitivity, (dialog, id) -> onSensitivitySelected(dialog, id));
        eventDialogBuilder.setCancelable(true);
        eventDialogBuilder.show();
    }

    /**
     * The value is stored first, then the row is refreshed, which compares it against
     * lastSensitivity and may re-enable the service, and only then is the dialog closed.
     */
    private void onSensitivitySelected(DialogInterface dialog, int sensitivity) {
        AppSettings.getInstance().setShakePhoneSensitivity(sensitivity);
        if (listView != null) {
            View limePosView = listView.findViewWithTag("SENSITIVITY");
            if (limePosView != null) updateSensitivityItem(limePosView);
        }
        dialog.dismiss();
    }

    /**
     * Builds a fresh view for every row instead of reusing convertView, except the ad row, which
     * is inflated once and cached.
     */
    class OptionListAdapter extends BaseAdapter {
        final LayoutInflater inflater;

        private View adSpaceView;

        public OptionListAdapter() {
            inflater = PhoneShakingAdvancedActivity.this.getLayoutInflater();
        }

        private View createTwoLineItem(String title, String content, int position) {
            View view = inflater.inflate(R.layout.listitem_2linetext, null);
            applyItemBackground(view, position);
            TextView tv1 = (TextView) view.findViewById(R.id.text1);
            tv1.setText(title);
            TextView tv2 = (TextView) view.findViewById(R.id.text2);
            tv2.setText(content);
            return view;
        }

        /**
         * The last entry is the spacer, so positions from getCount() - 2 onward count as bottom;
         * elsewhere a row is bottom when the next one is disabled, and position 0 is never bottom.
         * With ACTION, AD_SPACE, SENSITIVITY and FAKE_ITEM_END (count 4), SENSITIVITY at 2 is
         * bottom and ACTION at 0 is top only.
         */
        private boolean isBottomItem(int position) {
            if (position <= 0) return false;
            if (position >= getCount() - 2) return true;
            return !isEnabled(position + 1);
        }

        /**
         * A row is top at position 0 or right after a disabled row. Without the ad row (count 3),
         * SENSITIVITY at 1 follows the enabled ACTION row, so it gets the bottom background only.
         */
        private boolean isTopItem(int position) {
            if (position <= 0)
                return true;

            if (position >= getCount()) return false;
            return !isEnabled(position - 1);
        }

        private void onTagClicked(String tag) {
            onItemTagSelected(tag);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Item lookups return null and ids are 0; rows are identified by their tags instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View view = null;
            Resources resources = PhoneShakingAdvancedActivity.this.getResources();
            String tag = items.get(position);
            if (tag.equalsIgnoreCase("AD_SPACE")) {
                if (adSpaceView == null) adSpaceView = inflater.inflate(R.layout.ad_space, parent, false);
                view = adSpaceView;
            } else if (tag.equalsIgnoreCase("FAKE_ITEM_END")) {
                view = inflater.inflate(R.layout.listview_item_space, parent, false);
            } else if (tag.equalsIgnoreCase("ACTION")) {
                view = createTwoLineItem(resources.getString(R.string.shake_phone_action), "", position);
                updateActionItem(view);
            } else if (tag.equalsIgnoreCase("SENSITIVITY")) {
                view = createTwoLineItem(resources.getString(R.string.phone_shake_sensitivity), "", position);
                updateSensitivityItem(view);
            }

            if (view != null) {
                view.setTag(tag);
                // Posted on the list with a 5 ms delay, so the hook runs after getView returns,
                // once for every time a row is built.
                parent.postDelayed(() -> onTagClicked(tag), 5);
            }

            return view;
        }

        private void applyItemBackground(View view, int position) {
            if (view == null)
                return;
            boolean isTopItem = isTopItem(position);
            boolean isBottomItem = isBottomItem(position);
            View itemView = view.findViewById(R.id.background);
            // Layouts without a background child get the drawable on the row itself.
            if (itemView == null)
                itemView = view;

            // Chooses one of four drawables so that grouped rows look joined: top-and-bottom for a
            // lone row, otherwise top, bottom or middle.
            if (isTopItem && isBottomItem)
                itemView.setBackgroundResource(R.drawable.list_item_background_top_bottom);
            else if (isTopItem)
                itemView.setBackgroundResource(R.drawable.list_item_background_top);
            else if (isBottomItem)
                itemView.setBackgroundResource(R.drawable.list_item_background_bottom);
            else
                itemView.setBackgroundResource(R.drawable.list_item_background);
        }

        /**
         * Only the spacer is disabled, so it ignores clicks and acts as the boundary for the top
         * and bottom checks.
         */
        @Override
        public boolean isEnabled(int position) {
            String tag = items.get(position);
            return !tag.equalsIgnoreCase("FAKE_ITEM_END");
        }
    }

    /**
     * Reads the stored action on each call, so the row shows the current choice both when it is
     * built and after a new selection.
     */
    private void updateActionItem(View view) {
        BoomMenuItem menuItem = new FloatingButtonActions(this).getShakePhoneItem();
        TextView bodyTV = (TextView) view.findViewById(R.id.text2);
        // 34: "open website" action, shown together with its target
        if (menuItem.getCustomId() == 34) {
            bodyTV.setText(String.format(Locale.getDefault(), "%1$s (%2$s)", getString(R.string.boom_menu_open_website), menuItem.getActivityName()));
        } else {
            bodyTV.setText(menuItem.getLabel());
        }

    }

    /**
     * lastSensitivity starts as the value read in onCreate, so ShakePhoneService.enableService is called only
     * after the stored sensitivity has actually changed. Any value other than 1 or 2, including
     * -1, is shown as low.
     */
    private void updateSensitivityItem(View view) {
        TextView content = (TextView) view.findViewById(R.id.text2);
        int sensitivity = AppSettings.getInstance().getShakePhoneSensitivity();
        if (lastSensitivity != sensitivity) {
            ShakePhoneService.enableService(this);
            lastSensitivity = sensitivity;
        }

        if (sensitivity == 1) {
            content.setText(R.string.sensitivity_medium);
        } else if (sensitivity == 2) {
            content.setText(R.string.sensitivity_high);
        } else {
            content.setText(R.string.sensitivity_low);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 10000 is passed on to
        // ActionChooserDialog.sendAddShortcut.
        if (requestCode == 10000) {
            if (resultCode == Activity.RESULT_OK) {
                ActionChooserDialog.sendAddShortcut(data);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "PhoneShakingSetting";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_advanced_setting);

        listView = (ListView) findViewById(R.id.listview);
        // FAKE_ITEM_END must stay last, because isBottomItem treats the entry before it as the
        // bottom row; the ad row is added only when ScreenLockUtils.isAlwaysAllowed() is false.
        items.add("ACTION");
        if (!ScreenLockUtils.isAlwaysAllowed()) {
            items.add("AD_SPACE");
        }

        items.add("SENSITIVITY");
        items.add("FAKE_ITEM_END");

        adapter = new OptionListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        lastSensitivity = AppSettings.getInstance().getShakePhoneSensitivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing listView makes the dialog callbacks, which check it for null, skip refreshing
        // rows after the activity is destroyed.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like Back.
        onBackPressed();
        return true;
    }

    public static void start(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen. The activity
        // started is PhoneShakingSettingVariantActivity, and the fade transition is applied only
        // when the caller is an activity.
        Intent intent = new Intent(context, PhoneShakingSettingVariantActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
