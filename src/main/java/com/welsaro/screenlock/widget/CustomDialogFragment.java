/*
 * Builds a dialog from the dialog_main layout, showing either a message or a caller-supplied
 * content view, plus up to three footer buttons. Callers configure it through the setters before
 * it is shown. onCreateDialog reads those fields, inflates a fresh view each time and hands it to
 * a builder that is kept across re-creations. Button clicks run the matching callback and then
 * dismiss, though the positive button can be told to leave the dialog open. Cancelling runs the
 * cancel callback instead, and onDestroy drops every callback.
 */
package com.welsaro.screenlock.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class CustomDialogFragment extends SafeDialogFragment {
    private static final String TAG = CustomDialogFragment.class.getSimpleName();

    public interface PositiveCallback {
        void onClick();
    }

    public interface NegativeCallback {
        void onClick();
    }

    public interface NeutralCallback {
        void onClick();
    }

    public interface CancelCallback {
        void onClick();
    }

    private String message;
    private int messageRes;

    private String title;
    private int titleRes;

    private NegativeCallback negativeCallback;
    private int negativeLabelRes;

    private PositiveCallback positiveCallback;
    private int positiveLabelRes;

    private NeutralCallback neutralCallback;
    private int neutralLabelRes;

    private AlertDialog.Builder builder;

    private CancelCallback cancelCallback;

    private View previousView;

    private boolean contentFlag;
    private View contentView;

    /**
     * Starts true, is set false in onCreate and true again in onDestroy, so isDismissible reports
     * false while the fragment is alive.
     */
    private boolean dismissible;
    private boolean dismissOnPositive;

    /**
     * The view inflated by the latest onCreateDialog; setPositiveButtonEnabled looks up its
     * positive button.
     */
    private View dialogView;

    public CustomDialogFragment() {
        super();
        this.titleRes = 0;
        this.message = "";
        this.negativeLabelRes = 0;
        this.positiveLabelRes = 0;
        this.neutralLabelRes = 0;
        this.dismissOnPositive = true;
        this.dismissible = true;
    }

    private void onNegativeClick(View view) {
        this.negativeCallback.onClick();
        dismiss();
    }

    private void onNeutralClick(View view) {
        this.neutralCallback.onClick();
        dismiss();
    }

    /**
     * With dismissOnPositive false the dialog stays open after the callback, which then decides
     * whether and when to close it.
     */
    private void onPositiveClick(View view) {
        this.positiveCallback.onClick();
        if (this.dismissOnPositive) {
            dismiss();
        }
    }

    protected boolean isDismissible() {
        return this.dismissible;
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setContentView(View view) {
        this.contentView = view;
    }

    /**
     * A flag of true places the view in the content container. False hides content_group and uses
     * content2 instead (see onCreateDialog).
     */
    public void setContentViewWithFlag(View view, boolean flag) {
        this.contentView = view;
        this.contentFlag = flag;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(int negativeLabelRes, NegativeCallback callback) {
        this.negativeCallback = callback;
        this.negativeLabelRes = negativeLabelRes;
    }

    public void setPositiveButton(int labelRes, PositiveCallback callback) {
        setPositiveButtonAndDismiss(labelRes, callback, true);
    }

    public void setPositiveButtonAndDismiss(int labelRes, PositiveCallback callback, boolean dismissOnPositive) {
        this.positiveCallback = callback;
        this.positiveLabelRes = labelRes;
        this.dismissOnPositive = dismissOnPositive;
    }

    /**
     * Runs when the dialog is cancelled, for example by a back press. Button clicks call dismiss,
     * which does not pass through here, so the cancel callback does not fire for them.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (this.cancelCallback != null) {
            this.cancelCallback.onClick();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.logError(TAG, "onCreate()");
        super.onCreate(bundle);
        this.dismissible = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String string;
        Logger.logError(TAG, "onCreateDialog()");
        // The builder is made once and reused when the dialog is re-created, so a title set on an
        // earlier pass stays on it.
        if (this.builder == null) {
            this.builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
        }

        // Resource ids win over strings for both title and message. A message of null or "" with
        // no resource gives an empty string.
        if (this.titleRes != 0) {
            this.builder.setTitle(this.titleRes);
        } else if (!TextUtils.isEmpty(this.title)) {
            this.builder.setTitle(this.title);
        }

        if (this.messageRes != 0) {
            string = getString(this.messageRes);
        } else if (!TextUtils.isEmpty(this.message)) {
            string = this.message;
        } else {
            string = "";
        }

        if (this.previousView != null) {
            ViewParent parent = this.previousView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.previousView);
            }
        }
        this.dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_main, null, false);
        // The footer is hidden only when no button callback is set. Otherwise each button group
        // appears only for a set callback, labelled with its resource text in upper case.
        if (this.negativeCallback != null || this.neutralCallback != null || this.positiveCallback != null) {
            if (this.negativeCallback != null) {
                TextView textView = this.dialogView.findViewById(R.id.neggtive_btn);
                this.dialogView.findViewById(R.id.negative_btn_group).setVisibility(View.VISIBLE);
                textView.setText(ScreenLockUtils.getUpperCaseString(getActivity(), this.negativeLabelRes));
                textView.setOnClickListener(view -> onNegativeClick(view));
            }

            if (this.neutralCallback != null) {
                TextView textView2 = this.dialogView.findViewById(R.id.neutral_btn);
                this.dialogView.findViewById(R.id.neutral_btn_group).setVisibility(View.VISIBLE);
                textView2.setText(ScreenLockUtils.getUpperCaseString(getActivity(), this.neutralLabelRes));
                textView2.setOnClickListener(view2 -> onNeutralClick(view2));
            }

            if (this.positiveCallback != null) {
                TextView textView3 = this.dialogView.findViewById(R.id.positive_btn);
                this.dialogView.findViewById(R.id.positive_btn_group).setVisibility(View.VISIBLE);
                textView3.setText(ScreenLockUtils.getUpperCaseString(getActivity(), this.positiveLabelRes));
                textView3.setOnClickListener(view -> onPositiveClick(view));
            }
        } else {
            this.dialogView.findViewById(R.id.footer).setVisibility(View.GONE);
        }

        if (this.contentView != null) {

            RelativeLayout relativeLayout;
            // Example: with contentFlag false and a view set, content_group is hidden, content2 is
            // shown, and the view is added there at full width with wrapped height.
            if (this.contentFlag) {
                relativeLayout = (RelativeLayout) this.dialogView.findViewById(R.id.content);
            } else {
                this.dialogView.findViewById(R.id.content_group).setVisibility(View.GONE);
                relativeLayout = (RelativeLayout) this.dialogView.findViewById(R.id.content2);
                relativeLayout.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A view can have only one parent, and addView throws on a view that still has one. A
            // content view reused from an earlier dialog is therefore removed from it first.
            ViewParent parent2 = this.contentView.getParent();
            if (parent2 != null && (parent2 instanceof ViewGroup)) {
                ((ViewGroup) parent2).removeView(this.contentView);
            }
            relativeLayout.addView(this.contentView, layoutParams);

        } else {
            // Without a content view the message text is shown, and LinkMovementMethod makes any
            // links in it clickable.
            TextView textView4 = (TextView) this.dialogView.findViewById(R.id.message);
            textView4.setText(string);
            textView4.setMovementMethod(LinkMovementMethod.getInstance());
            textView4.setVisibility(View.VISIBLE);
        }

        this.builder.setView(this.dialogView);
        Dialog dialog = this.builder.create();
        dialog.getWindow();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    /**
     * Clears the callbacks so the destroyed fragment holds no references to the caller's objects,
     * and returns dismissible to true.
     */
    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy()");

        super.onDestroy();
        this.dismissible = true;
        this.negativeCallback = null;
        this.positiveCallback = null;
        this.neutralCallback = null;
        this.cancelCallback = null;
    }

    @Override
    public void onDestroyView() {
        Logger.logError(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    /**
     * Does nothing before onCreateDialog has inflated the view, or when no positive callback is
     * set.
     */
    public void setPositiveButtonEnabled(boolean enabled) {
        TextView textView = (this.positiveCallback == null || this.dialogView == null) ? null : this.dialogView.findViewById(R.id.positive_btn);
        if (textView != null) {
            textView.setEnabled(enabled);
        }
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
