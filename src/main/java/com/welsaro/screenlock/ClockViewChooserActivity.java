/*
 * Shows a single-choice list of clock styles and closes on the first tap. The forResult extra
 * picks the mode once in onCreate. The mode decides which type table the list shows and where the
 * checked row comes from. It also decides whether onClockChosen returns the type to the caller or
 * writes it to AppSettings. Rows are built by position from the chosen table, so a tapped position
 * maps straight back to a type.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlockpaid.R;

/**
 * Picks a clock style. Started for a result (the floating button's clock icon), it offers the two
 * faces the button can draw and returns the choice under getClockThemeExtraKey(). Started plainly
 * (fake power-off settings), it offers every fake power-off clock and stores the choice.
 */
public class ClockViewChooserActivity extends BaseActivity {

    private static final String EXTRA_CLOCK_THEME = "clockTheme";
    private static final String EXTRA_FOR_RESULT = "forResult";

    /** The clock types FakePowerOffActivity draws, and the two the floating button draws. */
    private static final long[] FAKE_POWER_OFF_TYPES = {0L, 1L, 2L, 3L, 5L, 6L};
    private static final long[] FLOATING_BUTTON_TYPES = {5L, 6L};

    /**
     * The table chosen in onCreate; list positions index it directly, so it must be set before any
     * click can arrive.
     */
    private long[] types;
    private boolean forResult;

    public static void startForResult(Activity activity, int requestCode, long checkedType) {
        Intent intent = new Intent(activity, ClockViewChooserActivity.class);
        intent.putExtra(EXTRA_FOR_RESULT, true);
        intent.putExtra(EXTRA_CLOCK_THEME, checkedType);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The floating button's stored clock face, which the chooser opens checked. */
    public static long getDefaultClockType() {
        return AppSettings.getInstance().getFBClockTheme();
    }

    public static String getClockThemeExtraKey() {
        return EXTRA_CLOCK_THEME;
    }

    /**
     * Any type not matched above, 6 included, gets the style-6 label, so a new type without its
     * own branch shows that label too.
     */
    private static int getLabelRes(long type) {
        if (type == 0L) {
            return R.string.clock_style_digital;
        } else if (type == 1L) {
            return R.string.clock_style_analog_1;
        } else if (type == 2L) {
            return R.string.clock_style_analog_2;
        } else if (type == 3L) {
            return R.string.clock_style_vector;
        } else if (type == 5L) {
            return R.string.clock_style_5;
        }
        return R.string.clock_style_6;
    }

    private void onClockChosen(int position) {
        long type = types[position];
        if (forResult) {
            // Only this path sets a result; leaving with back gives the caller RESULT_CANCELED
            // with no data, as Android does for an activity that never calls setResult.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CLOCK_THEME, type));
        } else {
            AppSettings.getInstance().setFakePowerOffClockType(type);
        }
        finish();
    }

    @Override
    protected String getScreenName() {
        return "ClockViewChooser";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        forResult = getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false);
        types = forResult ? FLOATING_BUTTON_TYPES : FAKE_POWER_OFF_TYPES;
        // For a result, the caller's extra wins and the stored floating-button face is only the
        // fallback; otherwise the stored fake power-off type is the one checked.
        long checkedType = forResult ? getIntent().getLongExtra(EXTRA_CLOCK_THEME, getDefaultClockType())
                : AppSettings.getInstance().getFakePowerOffClockType();

        String[] labels = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = getString(getLabelRes(types[i]));
        }
        ListView listView = findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        // A checked type absent from the shown table leaves no row checked; e.g. type 0 opened for
        // a result matches neither 5 nor 6.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == checkedType) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> onClockChosen(position));
    }
}
