/*
 * Shows the summary after a screen block ends. The duration and the blocked-touch count arrive as
 * intent extras and are formatted into the layout; the close and settings buttons either finish
 * the screen or open the advanced settings. When Netflix is installed but support for it is not
 * both switched on and backed by granted accessibility, a toggle row is shown. Clicking it either
 * saves the new state and starts or stops window monitoring, or, if accessibility is missing,
 * opens its setup and sets awaitingAccessibilityGrant so onResume can finish the job when the user
 * returns.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

@SuppressLint("Registered")
public class BlockScreenResultActivity extends BaseActivity {
    private static final String TAG = BlockScreenResultActivity.class.getSimpleName();

    private boolean awaitingAccessibilityGrant;

    /**
     * Picks the largest unit that the duration strictly exceeds and truncates to whole units:
     * 5,400,000 ms gives 1 hour, but exactly 3,600,000 ms is not over an hour and gives 60
     * minutes, while 90,000 ms gives 1 minute. The whole count is used both to choose the plural
     * form and as the format argument.
     */
    public static String formatDuration(Resources res, long durationInMillis) {
        String strDuration;
        if (durationInMillis > 3600000) {//more than 1 hour
            int duration = (int) (durationInMillis / 3600000);
            strDuration = res.getQuantityString(R.plurals.duration_hours, duration, duration);
        } else if (durationInMillis > 60000) {
            int duration = (int) (durationInMillis / 60000);
            strDuration = res.getQuantityString(R.plurals.duration_minutes, duration, duration);
        } else {
            // Zero or sub-second values, including the 0 default of a missing extra, are raised to
            // one second so the text never reads zero seconds.
            if (durationInMillis < 1000) durationInMillis = 1000;
            int duration = (int) (durationInMillis / 1000);
            strDuration = res.getQuantityString(R.plurals.duration_seconds, duration, duration);
        }

        return strDuration;
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onSettingsClicked(View view) {
        AdvancedSettingActivity2.launchActivity(this);
    }

    private void onNetflixSupportClicked(ViewGroup parent, View view) {
        // Support counts as on only when the stored flag is set and accessibility is granted, so a
        // stored true without the grant is treated as off and this click tries to enable it.
        boolean netflixEnabled = BlockScreenSettings.getInstance().getNetflix()
                && ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
        if (netflixEnabled) {
            netflixEnabled = false;
        } else {
            if (!ScreenLockUtils.isAppAccessibilityEnabledForContext(this)) {
                // Nothing is saved here; the grant is checked in onResume after the user comes
                // back from setup.
                ScreenLockUtils.openAccessibilitySetup(this, false);
                awaitingAccessibilityGrant = true;
                return;
            }
            netflixEnabled = true;
        }

        // The saved value drives both the checkbox and whether window-state monitoring runs,
        // keeping the three in step.
        BlockScreenSettings.getInstance().setNetflix(netflixEnabled);
        SLCheckBox checkBox = parent.findViewById(R.id.checkbox);
        checkBox.setChecked(netflixEnabled);
        if (netflixEnabled) {
            AppAccessibilityService.startWindowStateMonitoring();
        } else {
            AppAccessibilityService.stopWindowStateMonitoring();
        }
    }

    @Override
    protected String getScreenName() {
        // Landscape reports a separate screen name from portrait.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "BlockScreenResult_L";
        }
        return "BlockScreenResult";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long duration = intent.getLongExtra("duration", 0);
        long blockTouchCount = intent.getLongExtra("blockTouchCount", 0);
        String strDuration = formatDuration(getResources(), duration);

        setContentView(R.layout.activity_screen_block_result);

        TextView durationTv = findViewById(R.id.duration);
        durationTv.setText(strDuration);

        ((TextView) findViewById(R.id.anti_touches)).setText(String.valueOf(blockTouchCount));
        View closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this::onCloseClicked);

        View settingsButton = findViewById(R.id.setting_btn);
        settingsButton.setOnClickListener(this::onSettingsClicked);

        boolean isNetflixInstalled = ScreenLockUtils.isNetflixInstalled();
        if (isNetflixInstalled) {
            boolean netflixEnabled = BlockScreenSettings.getInstance().getNetflix();
            boolean supportedNetflix = netflixEnabled && ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
            // The row is made visible and starts unchecked without animation only when support is
            // not already effectively on.
            if (!supportedNetflix) {
                ViewGroup netflixGroup = findViewById(R.id.support_netflix_group);
                netflixGroup.setVisibility(View.VISIBLE);

                SLCheckBox checkBox = netflixGroup.findViewById(R.id.checkbox);
                checkBox.setCheckedNoAnimation(false);

                // The group is passed along so the handler can find this row's checkbox.
                netflixGroup.setOnClickListener(view -> onNetflixSupportClicked(netflixGroup, view));
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after a click sent the user to accessibility setup. If the grant is now
        // present, support is switched on as in the click handler; the flag is cleared either way
        // so later resumes do not check again.
        if (awaitingAccessibilityGrant) {
            boolean accessibilityServiceEnabled = ScreenLockUtils.isAppAccessibilityEnabledForContext(this);
            if (accessibilityServiceEnabled) {
                BlockScreenSettings.getInstance().setNetflix(true);
                ViewGroup netflixGroup = findViewById(R.id.support_netflix_group);
                SLCheckBox checkBox = netflixGroup.findViewById(R.id.checkbox);
                checkBox.setChecked(true);
                AppAccessibilityService.startWindowStateMonitoring();
            }

            awaitingAccessibilityGrant = false;
        }
    }

    public static void start(long duration, long blockTouchCount) {

        // Uses the application context, which is why FLAG_ACTIVITY_NEW_TASK is set; the extras are
        // the ones onCreate reads, and the activity started is BlockScreenResultVariantActivity.
        Intent intent = new Intent(ScreenLockUtils.getAppContext(), BlockScreenResultVariantActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("blockTouchCount", blockTouchCount);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ScreenLockUtils.getAppContext().startActivity(intent);
    }
}
