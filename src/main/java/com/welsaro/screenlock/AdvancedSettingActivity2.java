/*
 * Shows a list of block-screen options and keeps each row in step with the stored value in
 * BlockScreenSettings. onCreate builds `items`, an ordered list of string tags. SettingsAdapter
 * inflates one row per tag, stamps the row view with that tag and binds it from the stored
 * settings. A click is dispatched on the row's tag to a toggle method, which writes the new value
 * and rebinds the row with animation, finding it through listView.findViewWithTag. Options that
 * need an accessibility service first open the system setup and set a pending flag, and onResume
 * completes or drops the change when the user comes back.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class AdvancedSettingActivity2 extends BaseActivity {

  private static final String TAG = AdvancedSettingActivity2.class.getSimpleName();
  /**
   * Row tags in display order, so a list position indexes this list directly. It also holds the
   * non-setting rows AD_SPACE and FAKE_ITEM_END, which the adapter renders but clicks ignore.
   */
  private final List<String> items = new ArrayList<>();
  private final AdapterView.OnItemClickListener itemClickListener =
      (AdapterView<?> parent, View view, int position, long id) ->
          onItemClick(parent, view, position, id);
  protected ListView listView;
  protected SettingsAdapter adapter;
  /**
   * Set when the Netflix toggle sent the user to accessibility setup. onResume reads it once and
   * clears it.
   */
  private boolean waitingForAccessibility;
  /**
   * Set when the hardware-buttons toggle sent the user to accessibility setup. onResume retries
   * the toggle at most once.
   */
  private boolean pendingHardwareButtonsCheck;
  /**
   * Holds RemoteConfig.isVipRequired() as last seen, so onResume can rebind the SHOW_RESULT badge
   * only when that value changes.
   */
  private boolean lastProState;
  private CountdownDialog countdownDialog;
  private HardwareButtonsDialogFragment hardwareButtonsDialog;

  /**
   * The dialog fragment is created on first use and the same instance is shown again on later
   * calls.
   */
  private void showHardwareButtonsDialog() {
    if (hardwareButtonsDialog == null) {
      hardwareButtonsDialog = new HardwareButtonsDialogFragment();
    }
    hardwareButtonsDialog.show(
        getFragmentManager(), "BlockHardwareButtonsSettingDialogFragment");
  }

  /**
   * The bind methods take animated=false from getView, so a freshly inflated row starts in its
   * state without playing a transition, and animated=true from click and resume paths.
   */
  private void bindAutoUnblockItem(final View view, final boolean animated) {
    final boolean auto = BlockScreenSettings.getInstance().getIncomingCall();
    if (animated) {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setChecked(auto);
    } else {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setCheckedNoAnimation(auto);
    }
  }

  /**
   * The row counts as on only when the stored flag is set and the hardware-button accessibility
   * service is enabled. For example, a stored true with the service off shows unchecked and hides
   * the gear. The animated path calls setChecked only on a real change.
   */
  private void bindHardwareButtonsItem(final View view, final boolean animated) {
    final boolean checked;
    final boolean hardware = BlockScreenSettings.getInstance().getBlockHardwareButtons();
    checked = hardware && ScreenLockUtils.isHardwareButtonAccessibilityEnabled();

    final ImageView settingButton = view.findViewById(com.welsaro.screenlockpaid.R.id.setting_btn);
    if (checked) {
      settingButton.setVisibility(View.VISIBLE);
      settingButton.setOnClickListener(v -> onHardwareSettingsClick(v));
    } else {
      settingButton.setVisibility(View.GONE);
    }

    final SLCheckBox checkbox = view.findViewById(R.id.checkbox);
    if (animated) {
      if (checkbox.isChecked() != checked) {
        checkbox.setChecked(checked);
      }
    } else {
      checkbox.setCheckedNoAnimation(checked);
    }
  }

  /**
   * A duration of 0 or less shows the "off" text. Otherwise the plural resource is chosen and
   * formatted with the same count, for example 5 picks the "other" form with 5 filled in.
   */
  private void bindCountdownItem(final View view) {
    final TextView selectedValue = view.findViewById(R.id.text2);
    final int countdown = BlockScreenSettings.getInstance().getCountdownDuration();
    if (countdown <= 0) {
      selectedValue.setText(com.welsaro.screenlockpaid.R.string.feature_off);
    } else {
      selectedValue.setText(
          getResources()
              .getQuantityString(com.welsaro.screenlockpaid.R.plurals.duration_seconds, countdown, countdown));
    }
  }

  private void bindKeepScreenOnItem(final View view, final boolean animated) {
    final boolean checked = BlockScreenSettings.getInstance().getKeepScreenOn();
    if (animated) {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setChecked(checked);
    } else {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setCheckedNoAnimation(checked);
    }
  }

  /**
   * As with hardware buttons, the row reads as on only when the stored flag is set and the app's
   * accessibility service is enabled for this context.
   */
  private void bindNetflixItem(final View view, final boolean animated) {
    final boolean checked =
        BlockScreenSettings.getInstance().getNetflix()
            && ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
    if (animated) {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setChecked(checked);
    } else {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setCheckedNoAnimation(checked);
    }
  }

  /**
   * The badge is optional in the row layout. INVISIBLE rather than GONE keeps its space reserved,
   * so the title does not shift when remote config flips.
   */
  private void bindShowResultItem(final View view, final boolean animated) {

    final View vip = view.findViewById(com.welsaro.screenlockpaid.R.id.vip);
    if (vip != null) {
      vip.setVisibility(RemoteConfig.isVipRequired() ? View.VISIBLE : View.INVISIBLE);
    }
    final boolean showResult = BlockScreenSettings.getInstance().getShowResult();
    if (animated) {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setChecked(showResult);
    } else {
      ((SLCheckBox) view.findViewById(R.id.checkbox)).setCheckedNoAnimation(showResult);
    }
  }

  /**
   * Rows are told apart by the tag set in getView, not by position. AD_SPACE, FAKE_ITEM_END and
   * views without a String tag fall through with no action.
   */
  private void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
    final Object tag = view.getTag();
    if (!(tag instanceof String)) {
      return;
    }
    final String item = (String) tag;
    if (item.equalsIgnoreCase("KEEP_SCREEN_ON")) {
      toggleKeepScreenOn();
    } else if (item.equalsIgnoreCase("SHOW_RESULT")) {
      toggleShowResult();
    } else if (item.equalsIgnoreCase("AUTO_UNBLOCK_INCOMING_CALL")) {
      toggleAutoUnblock();
    } else if (item.equalsIgnoreCase("COUNTDOWN")) {
      showCountdownDialog();
    } else if (item.equalsIgnoreCase("NETFLIX_SUPPORT")) {
      toggleNetflixSupport();
    } else if (item.equalsIgnoreCase("BK_HARDWARE_BUTTONS")) {
      toggleHardwareButtons();
    }
  }

  /**
   * The chosen duration is stored before the row lookup, so it is kept even when the COUNTDOWN row
   * is not currently on screen.
   */
  private void onCountdownSelected(final int countdown) {
    BlockScreenSettings.getInstance().setCountdownDuration(countdown);
    final View view = listView.findViewWithTag("COUNTDOWN");
    if (view == null) {
      return;
    }
    bindCountdownItem(view);
  }

  private void onHardwareSettingsClick(final View view) {
    showHardwareButtonsDialog();
  }

  /**
   * Starts BlockScreenSettingVariantActivity. NEW_TASK lets a non-Activity context start it. The
   * fade override is applied only when the caller is an Activity, because
   * overridePendingTransition exists only there.
   */
  public static void launchActivity(final Context context) {
    final Intent intent = new Intent(context, BlockScreenSettingVariantActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    if (context instanceof Activity) {
      ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  /**
   * A new dialog is built on each call and seeded with the stored duration. Its callback routes
   * the pick into onCountdownSelected.
   */
  protected void showCountdownDialog() {
    countdownDialog = new CountdownDialog();
    countdownDialog.setSeconds(BlockScreenSettings.getInstance().getCountdownDuration());
    countdownDialog.setCallback((seconds) -> onCountdownSelected(seconds));
    countdownDialog.show(
        getFragmentManager(), "BlockScreenCountdownSettingDialogFragment");
  }

  /**
   * If the row cannot be found the setting is left unchanged, so a toggle always pairs a write
   * with a visible rebind.
   */
  protected void toggleKeepScreenOn() {
    if (listView.findViewWithTag("KEEP_SCREEN_ON") == null) {
      return;
    }
    final View view = listView.findViewWithTag("KEEP_SCREEN_ON");
    if (view == null) {
      return;
    }

    BlockScreenSettings.getInstance()
        .setKeepScreenOn(!BlockScreenSettings.getInstance().getKeepScreenOn());
    bindKeepScreenOnItem(view, true);
  }

  /**
   * The current state is the effective one, meaning flag and service together. When it is on, the
   * click turns the option off and stops monitoring. When it is off and the service is disabled,
   * the click opens setup and returns without saving, and onResume finishes the change. When it is
   * off and the service is enabled, the click turns it on. A stored true with the service off
   * therefore counts as off.
   */
  protected void toggleNetflixSupport() {
    if (listView.findViewWithTag("NETFLIX_SUPPORT") == null) {
      return;
    }
    final View view = listView.findViewWithTag("NETFLIX_SUPPORT");
    if (view == null) {
      return;
    }

    final boolean enabled =
        BlockScreenSettings.getInstance().getNetflix()
            && ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
    boolean enable = false;
    if (!enabled) {
      if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(this)) {
        ScreenLockUtils.openAccessibilitySetup(this, false);
        waitingForAccessibility = true;
        return;
      }
      enable = true;
    }
    BlockScreenSettings.getInstance().setNetflix(enable);
    bindNetflixItem(view, true);
    if (enable) {
      AppAccessibilityService.startWindowStateMonitoring();
    } else {
      AppAccessibilityService.stopWindowStateMonitoring();
    }
  }

  protected void toggleShowResult() {
    if (this.listView.findViewWithTag("SHOW_RESULT") == null) {
      return;
    }
    final View view = this.listView.findViewWithTag("SHOW_RESULT");
    if (view == null) {
      return;
    }
    final boolean show = BlockScreenSettings.getInstance().getShowResult();
    BlockScreenSettings.getInstance().setShowResult(!show);
    this.bindShowResultItem(view, true);
  }

  /**
   * Re-reads the hardware-buttons state into its row with animation. It does nothing when the row
   * is not laid out.
   */
  public void refreshHardwareButtonsItem() {
    if (listView.findViewWithTag("BK_HARDWARE_BUTTONS") == null) {
      return;
    }
    final View view = listView.findViewWithTag("BK_HARDWARE_BUTTONS");
    if (view == null) {
      return;
    }
    bindHardwareButtonsItem(view, true);
  }

  @Override
  protected String getScreenName() {
    return "BlockScreenSetting";
  }

  /**
   * Row order is decided here once. The Netflix row goes first when Netflix is installed and
   * otherwise comes after KEEP_SCREEN_ON. The ad row is added only when
   * ScreenLockUtils.isAlwaysAllowed() is false. FAKE_ITEM_END must stay last, because the
   * adapter's top and bottom rounding counts on that.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setContentView(com.welsaro.screenlockpaid.R.layout.activity_advanced_setting);
    this.listView = findViewById(com.welsaro.screenlockpaid.R.id.listview);
    if (ScreenLockUtils.isNetflixInstalled()) {
      this.items.add("NETFLIX_SUPPORT");
    }
    if (HardwareButtonsDialogFragment.hasHardwareKeys()) {
      this.items.add("BK_HARDWARE_BUTTONS");
    }
    this.items.add("COUNTDOWN");
    if (!ScreenLockUtils.isAlwaysAllowed()) {
      this.items.add("AD_SPACE");
    }
    this.items.add("AUTO_UNBLOCK_INCOMING_CALL");
    this.items.add("KEEP_SCREEN_ON");
    if (!ScreenLockUtils.isNetflixInstalled()) {
      this.items.add("NETFLIX_SUPPORT");
    }
    this.items.add("SHOW_RESULT");
    this.items.add("FAKE_ITEM_END");
    this.adapter = new SettingsAdapter();
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(this.itemClickListener);
    lastProState = RemoteConfig.isVipRequired();
  }

  /**
   * The adapter is detached before listView is nulled. Callbacks that run later find a null
   * listView.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.listView != null) {
      this.listView.setAdapter(null);
      this.listView = null;
    }
  }

  /**
   * The badge rebind happens on every resume where the VIP flag changed since it was last seen.
   * Only one pending accessibility flow is handled per resume, and the Netflix one takes
   * precedence.
   */
  @Override
  protected void onResume() {
    super.onResume();
    final boolean latestProState = RemoteConfig.isVipRequired();
    if (latestProState != lastProState) {
      lastProState = latestProState;
      final View view = listView.findViewWithTag("SHOW_RESULT");
      if (view != null) {
        bindShowResultItem(view, true);
      }
    }
    if (waitingForAccessibility) {
      final boolean enabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
      // The service was turned on while the user was away, so Netflix support is stored as on and
      // monitoring starts. If it is still off, the request is simply dropped.
      if (enabled) {
        BlockScreenSettings.getInstance().setNetflix(true);
        final View view = listView.findViewWithTag("NETFLIX_SUPPORT");
        if (view != null) {
          bindNetflixItem(view, true);
        }
        AppAccessibilityService.startWindowStateMonitoring();
      }
      waitingForAccessibility = false;
    } else if (pendingHardwareButtonsCheck) {
      // The flag is cleared before retrying, so toggleHardwareButtons starts from a clean state.
      pendingHardwareButtonsCheck = false;
      // The change is retried only if the hardware-button accessibility service is now on.
      if (ScreenLockUtils.isHardwareButtonAccessibilityEnabled()) {
        toggleHardwareButtons();
      }
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * An empty hook that runs about 5 ms after each row is produced by getView. Subclasses can
   * override it to react to a row appearing.
   */
  protected void onItemShown(final String tag) {
  }

  protected void toggleAutoUnblock() {
    if (listView.findViewWithTag("AUTO_UNBLOCK_INCOMING_CALL") == null) {
      return;
    }
    final View view = listView.findViewWithTag("AUTO_UNBLOCK_INCOMING_CALL");
    if (view == null) {
      return;
    }

    boolean autoUnblock = BlockScreenSettings.getInstance().getIncomingCall();
    BlockScreenSettings.getInstance().setIncomingCall(!autoUnblock);
    bindAutoUnblockItem(view, true);
  }

  /**
   * Without the service enabled this only opens setup and sets the pending flag for onResume. When
   * the option is on, it turns it off directly. When it is off, it shows the dialog and leaves the
   * setting unchanged, so the rebind below shows the unchanged value.
   */
  protected void toggleHardwareButtons() {
    if (listView.findViewWithTag("BK_HARDWARE_BUTTONS") == null) {
      return;
    }
    final View view = listView.findViewWithTag("BK_HARDWARE_BUTTONS");
    if (view == null) {
      return;
    }

    if (!ScreenLockUtils.isHardwareButtonAccessibilityEnabled()) {
      ScreenLockUtils.openHardwareButtonAccessibilitySetup(this, false);
      pendingHardwareButtonsCheck = true;
      return;
    }

    final boolean hardwareButtons =
        BlockScreenSettings.getInstance().getBlockHardwareButtons();
    if (hardwareButtons) {
      BlockScreenSettings.getInstance().setBlockHardwareButtons(false);
    } else {
      showHardwareButtonsDialog();
    }
    bindHardwareButtonsItem(view, true);
  }

  /**
   * Builds one row per tag in `items`. convertView is never reused, so each getView call inflates
   * a new row, except for the cached ad row.
   */
  class SettingsAdapter extends BaseAdapter {

    final LayoutInflater inflater = AdvancedSettingActivity2.this.getLayoutInflater();
    /**
     * The ad row is inflated once and the same view is returned every time, so its content
     * survives scrolling.
     */
    private View cachedAdSpace;

    public SettingsAdapter() {
    }

    private View createCheckboxItem(final ViewGroup parent, final String title, final int position) {
      final ViewGroup view =
          (ViewGroup) this.inflater.inflate(com.welsaro.screenlockpaid.R.layout.listitem_1linetext_checkbox, parent, false);
      applyItemBackground(view, position);
      final TextView tv = view.findViewById(com.welsaro.screenlockpaid.R.id.text1);
      tv.setText(title);
      return view;
    }

    private View createTwoLineItem(final String title, final String summary, final int position) {
      final ViewGroup view =
          (ViewGroup) this.inflater.inflate(com.welsaro.screenlockpaid.R.layout.listitem_2linetext, null);
      applyItemBackground(view, position);
      final TextView tv = view.findViewById(com.welsaro.screenlockpaid.R.id.text1);
      tv.setText(title);
      final TextView tv2 = view.findViewById(R.id.text2);
      tv2.setText(summary);
      return view;
    }

    /**
     * Position 0 is never a bottom item. Positions from getCount()-2 upward are bottom items,
     * because the last entry is the FAKE_ITEM_END spacer and the one before it is the last real
     * row. For example, with 8 items, position 6 is a bottom item. Other rows are bottom items
     * only if the next row is disabled.
     */
    private boolean isBottomItem(final int position) {
      if (position <= 0) {
        return false;
      }
      if (position >= (getCount() - 2)) {
        return true;
      }
      return !isEnabled(position + 1);
    }

    /**
     * Position 0 is always a top item. Since only the trailing spacer is disabled, no later
     * position follows a disabled row, so in this list only the first row gets top rounding.
     */
    private boolean isTopItem(final int position) {
      if (position <= 0) {
        return true;
      }

      if (position >= getCount()) {
        return false;
      }
      return !isEnabled(position - 1);
    }

    private void notifyItemShown(final String tag) {
      onItemShown(tag);
    }

    /**
     * One of four drawables is chosen from the top/bottom pair, with both true giving the fully
     * rounded shape. It is applied to the child with id background when the layout has one,
     * otherwise to the row root.
     */
    private void applyItemBackground(final View view, final int position) {
      if (view == null) {
        return;
      }

      final boolean top = isTopItem(position);
      final boolean bottom = isBottomItem(position);

      View background = view.findViewById(com.welsaro.screenlockpaid.R.id.background);
      if (background == null) {
        background = view;
      }
      if (top && bottom) {
        background.setBackgroundResource(com.welsaro.screenlockpaid.R.drawable.list_item_background_top_bottom);
      } else if (top) {
        background.setBackgroundResource(com.welsaro.screenlockpaid.R.drawable.list_item_background_top);
      } else if (bottom) {
        background.setBackgroundResource(com.welsaro.screenlockpaid.R.drawable.list_item_background_bottom);
      } else {
        background.setBackgroundResource(com.welsaro.screenlockpaid.R.drawable.list_item_background);
      }
    }

    @Override
    public int getCount() {
      return items.size();
    }

    /**
     * Click handling uses the view tag, not getItem or getItemId, so these placeholder values are
     * not relied on here.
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
     * A tag the switch does not know produces a null view. Only a non-null view is tagged and
     * announced. The tag is what onItemClick and every findViewWithTag lookup depend on. The 5 ms
     * post runs onItemShown after the row has been handed back to the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View view = null;
      final Resources res = getResources();
      final String tag = items.get(position);
      if (tag.equalsIgnoreCase("AD_SPACE")) {
        if (this.cachedAdSpace == null) {
          this.cachedAdSpace = this.inflater.inflate(com.welsaro.screenlockpaid.R.layout.ad_space, parent, false);
        }
        view = this.cachedAdSpace;
      } else if (tag.equalsIgnoreCase("FAKE_ITEM_END")) {
        view = this.inflater.inflate(com.welsaro.screenlockpaid.R.layout.listview_item_space, parent, false);
      } else if (tag.equalsIgnoreCase("KEEP_SCREEN_ON")) {
        view = createCheckboxItem(parent, res.getString(com.welsaro.screenlockpaid.R.string.keep_screen_on), position);
        bindKeepScreenOnItem(view, false);
      } else if (tag.equalsIgnoreCase("AUTO_UNBLOCK_INCOMING_CALL")) {
        view = createCheckboxItem(parent, res.getString(com.welsaro.screenlockpaid.R.string.auto_unblock_incoming_call), position);
        bindAutoUnblockItem(view, false);
      } else if (tag.equalsIgnoreCase("NETFLIX_SUPPORT")) {
        view = createCheckboxItem(parent, res.getString(com.welsaro.screenlockpaid.R.string.fix_netflix_stop_playing), position);
        bindNetflixItem(view, false);
      } else if (tag.equalsIgnoreCase("COUNTDOWN")) {
        view =
            createTwoLineItem(res.getString(com.welsaro.screenlockpaid.R.string.screen_capture_countdown), "", position);
        bindCountdownItem(view);
      } else if (tag.equalsIgnoreCase("BK_HARDWARE_BUTTONS")) {
        view = createCheckboxItem(parent, res.getString(com.welsaro.screenlockpaid.R.string.block_hardware_button), position);
        bindHardwareButtonsItem(view, false);
      } else if (tag.equalsIgnoreCase("SHOW_RESULT")) {
        view = createCheckboxItem(parent, res.getString(com.welsaro.screenlockpaid.R.string.show_block_touch_screen_result),
            position);
        bindShowResultItem(view, false);
      }
      if (view != null) {
        view.setTag(tag);
        parent.postDelayed(() -> notifyItemShown(tag), 5);
      }
      return view;
    }

    /**
     * Only the spacer row is disabled, which keeps ListView from delivering clicks for it. That
     * same disabled state marks the end of a group for isBottomItem.
     */
    @Override
    public boolean isEnabled(int position) {
      return !items.get(position).equalsIgnoreCase("FAKE_ITEM_END");
    }
  }
}
