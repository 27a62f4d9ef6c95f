/*
 * Shows the activity_simi_lab layout under an action bar with an up arrow; start opens it from any
 * activity.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.welsaro.screenlockpaid.R;

/**
 * The hidden lab screen that the advanced settings reveal after six taps on the update
 * notification row; it holds the experimental options of a build (none in this one).
 */
public class SimiLabActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SimiLabActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_simi_lab);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back, returning to whichever screen opened this one rather than to a fixed
        // parent.
        onBackPressed();
        return true;
    }
}
