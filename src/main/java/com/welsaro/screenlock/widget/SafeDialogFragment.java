/*
 * DialogFragment that blocks double showing and absorbs show and dismiss failures. The showing
 * flag is set before each show and cleared on dismiss and cancel, so a second show while one is
 * pending is ignored.
 */
package com.welsaro.screenlock.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.welsaro.screenlock.util.Logger;

public class SafeDialogFragment extends DialogFragment {
    private static final String TAG = SafeDialogFragment.class.getSimpleName();

    private boolean showing = false;

    @Override
    public void dismiss() {
        showing = false;
        try {
            // Any exception from dismissing, such as one thrown after the host saved its state, is
            // swallowed.
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        showing = false;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showing = false;
        super.onCancel(dialog);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (showing) {
            // Returns -1 instead of a commit id when the dialog is already showing.
            return -1;
        }
        showing = true;

        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (showing) {
            return;
        }

        // A fragment already registered under this tag also blocks the show, even when showing is
        // false.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }

        showing = true;
        try {
            super.show(manager, tag);
        } catch (IllegalStateException stateException) {
            // showing stays true after this failure, so later show calls are skipped until dismiss
            // or cancel.
            Logger.logDebug(TAG, "show() IllegalStateException "+stateException.getMessage());
        }
    }
}
