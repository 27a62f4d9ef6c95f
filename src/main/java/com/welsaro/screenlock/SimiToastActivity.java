/*
 * An activity-based toast. show passes the message and a Toast duration as extras. onCreate shows
 * the text, closes the screen on a tap, and schedules finish on its handler; onDestroy clears that
 * handler.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaro.screenlockpaid.R;

/**
 * A toast that can hold a long message: a small window over the caller that shows the text and
 * closes itself after the toast duration (Toast.LENGTH_SHORT or LENGTH_LONG), or at a tap.
 */
public class SimiToastActivity extends BaseActivity {
    private static final long SHORT_DURATION_MS = 2000;
    private static final long LONG_DURATION_MS = 3500;

    private final Handler handler = new Handler();

    public static void show(Activity activity, int duration, String message) {
        Intent intent = new Intent(activity, SimiToastActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("message", message);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simi_toast);

        TextView messageView = findViewById(R.id.message);
        messageView.setText(getIntent().getStringExtra("message"));
        messageView.setOnClickListener(v -> finish());

        int duration = getIntent().getIntExtra("duration", Toast.LENGTH_SHORT);
        // Any value other than Toast.LENGTH_LONG, including a missing extra, gives the 2000 ms
        // short time.
        handler.postDelayed(this::finish, duration == Toast.LENGTH_LONG ? LONG_DURATION_MS : SHORT_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finish when a tap or the system closed the screen first, so it does
        // not run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
