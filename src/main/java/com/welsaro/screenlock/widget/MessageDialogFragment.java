/*
 * Builds a plain AlertDialog with the platform's own negative, positive and neutral buttons and a
 * single body. The body is the custom view if one is set, else an adapter, else the message text
 * in the alert_dialog_content layout. Setters fill fields before the dialog is shown, and
 * onCreateDialog applies them to a builder kept for later re-creations. Each button runs its
 * callback and then dismisses.
 */
package com.welsaro.screenlock.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class MessageDialogFragment extends SafeDialogFragment {
    private static final String TAG = MessageDialogFragment.class.getSimpleName();

    public interface PositiveCallback {
        void onClick();
    }

    public interface NegativeCallback {
        void onClick();
    }

    public interface NeutralCallback {
        void onClick();
    }

    private String message;
    private int messageRes;
    private int titleRes;

    private NegativeCallback negativeCallback;
    private int negativeLabelRes;

    private PositiveCallback positiveCallback;
    private int positiveLabelRes;

    private NeutralCallback neutralCallback;
    private int neutralLabelRes;

    private AlertDialog.Builder builder;
    /**
     * Inflated once and reused every time the dialog is re-created.
     */
    private View messageView;

    private ListAdapter adapter;
    private View customView;

    public MessageDialogFragment() {
        super();
        this.titleRes = 0;
        this.message = "";
        this.negativeLabelRes = 0;
        this.positiveLabelRes = 0;
        this.neutralLabelRes = 0;
    }

    /**
     * Runs only for a set callback, since onCreateDialog adds the button only then.
     */
    private void onNegativeClick(DialogInterface dialogInterface, int i) {
        this.negativeCallback.onClick();
        dismiss();
    }

    private void onPositiveClick(DialogInterface dialogInterface, int i) {
        this.positiveCallback.onClick();
        dismiss();
    }

    private void onNeutralClick(DialogInterface dialogInterface, int i) {
        this.neutralCallback.onClick();
        dismiss();
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setCustomView(View view) {
        this.customView = view;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(int negativeLabelRes, NegativeCallback callback) {
        this.negativeCallback = callback;
        this.negativeLabelRes = negativeLabelRes;
    }

    public void setPositiveButton(int positiveLabelRes, PositiveCallback callback) {
        this.positiveCallback = callback;
        this.positiveLabelRes = positiveLabelRes;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.logError(TAG, "onCreate()");
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String string;
        Logger.logError(TAG, "onCreateDialog()");
        if (this.builder == null) {
            this.builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_NoTitleBar_Dialog);
        }

        // Each button is added only when its callback is set, and its label resource is shown in
        // upper case.
        if (this.negativeCallback != null) {
            this.builder.setNegativeButton(ScreenLockUtils.getUpperCaseString(getActivity(), this.negativeLabelRes),
                (dialogInterface, i) -> onNegativeClick(dialogInterface, i));
        }

        if (this.positiveCallback != null) {
            this.builder.setPositiveButton(ScreenLockUtils.getUpperCaseString(getActivity(), this.positiveLabelRes),
                (dialogInterface, i) -> onPositiveClick(dialogInterface, i));
        }

        if (this.neutralCallback != null) {
            this.builder.setNeutralButton(ScreenLockUtils.getUpperCaseString(getActivity(), this.neutralLabelRes),
                (dialogInterface, i) -> onNeutralClick(dialogInterface, i));
        }

        // The title comes only from a resource id; 0 leaves the builder's title as it is.
        if (this.titleRes != 0) {
            this.builder.setTitle(this.titleRes);
        }

        // A message resource wins over the string. Null or "" with no resource yields "", and then
        // no body view is set.
        if (this.messageRes != 0) {
            string = getString(this.messageRes);
        } else if (!TextUtils.isEmpty(this.message)) {
            string = this.message;
        } else {
            string = "";
        }
        // The reused message view may still sit in the previous dialog's hierarchy. A view can
        // have only one parent, so it is detached before it is set again.
        if (this.messageView != null) {
            ViewParent parent = this.messageView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.messageView);
            }
        }

        // Body priority is custom view, then adapter, then message text. The custom view is
        // detached from any old parent for the same reason.
        if (this.customView != null) {
            ViewParent parent2 = this.customView.getParent();
            if (parent2 != null) {
                ((ViewGroup) parent2).removeView(this.customView);
            }
            this.builder.setView(this.customView);
        } else if (this.adapter != null) {
            this.builder.setAdapter(this.adapter, null);
        } else if (!TextUtils.isEmpty(string)) {
            // Example: with only setMessage("Saved"), the first pass inflates the layout, sets it
            // as the view and puts "Saved" in its message TextView. Later passes reuse that view.
            if (this.messageView == null) {
                this.messageView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_content, null);
            }
            this.builder.setView(this.messageView);
            ((TextView) this.messageView.findViewById(R.id.message)).setText(string);
        }

        AlertDialog dialog = this.builder.create();
        if (Build.VERSION.SDK_INT < 21) {
            dialog.getWindow();
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.logError(TAG, "onDestroyView()");
        super.onDestroyView();
    }
}
