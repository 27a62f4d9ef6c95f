/*
 * Shows a yes/no dialog over an otherwise empty activity, turns whichever way it closes into one
 * local broadcast, and finishes.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsaro.screenlockpaid.R;

/**
 * Asks whether the floating button's home moves to where a drag-and-hold left it. The answer goes
 * back to FloatingShortcutService as a local broadcast: CHANGE_BUTTON_POS keeps the new spot,
 * RETURN_BUTTON_POS (also on cancel) pulls the button back home.
 */
public class FloatingButtonPosChangeConfirmActivity extends BaseActivity {
    private boolean answered = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, FloatingButtonPosChangeConfirmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and any other dismissal end in the dismiss listener, so every way out sends
        // RETURN_BUTTON_POS unless OK was pressed first.
        new AlertDialog.Builder(this)
                .setMessage(R.string.floating_button_pos_change_message)
                .setPositiveButton(R.string.floating_button_pos_change_ok,
                        (dialog, which) -> answer(FloatingShortcutService.ACTION_CHANGE_BUTTON_POS))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> answer(FloatingShortcutService.ACTION_RETURN_BUTTON_POS))
                .setOnDismissListener(dialog -> answer(FloatingShortcutService.ACTION_RETURN_BUTTON_POS))
                .show();
    }

    /** Only the first answer counts; the dialog's dismissal after a button click is ignored. */
    private void answer(String action) {
        if (answered) {
            return;
        }
        answered = true;
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // hear the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        finish();
    }
}
