/*
 * Dialog for entering a name and a web address for a BoomMenuItem link. If an item is set before
 * onCreate, its activity name and decoded package name prefill the two fields. OK runs submit,
 * which validates both fields and shows errors on their layouts. Only when both fields pass does
 * it hand the name and the URI-encoded address to the save listener and dismiss. Each button
 * exists only if its listener was set before onCreate.
 */
package com.welsaro.screenlock.widget;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlockpaid.R;

public class WebsiteLinkDialog extends CustomDialogFragment {
    /**
     * Log and Debug
     */
    @SuppressWarnings("unused")
    private final static String TAG46 = WebsiteLinkDialog.class.getSimpleName();

    private TextInputEditText nameEdit;
    private TextInputLayout nameLayout;
    private TextInputEditText webAddressEdit;
    private TextInputLayout webAddressLayout;
    private BoomMenuItem item;

    private WebsiteLinkSaveListener saveListener;
    private WebsiteLinkCancelListener cancelListener;

    public interface WebsiteLinkSaveListener {
        void onSave(String name, String webAddress);
    }

    public interface WebsiteLinkCancelListener {
        void onCancel();
    }

    /**
     * Both fields are checked before returning, so an empty form marks both errors at once rather
     * than only the first.
     */
    private void submit() {
        String name = null;

        Editable nameText = nameEdit.getText();
        if (nameText != null) {
            // Trimmed, so a name made only of spaces counts as empty.
            name = nameEdit.getText().toString().trim();
        }
        boolean hasError = false;
        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(getString(R.string.name_required));
            hasError = true;
        }

        String webAddress = null;
        Editable webAddressText = webAddressEdit.getText();
        if (webAddressText != null) {
            webAddress = webAddressEdit.getText().toString().trim();
        }
        if (TextUtils.isEmpty(webAddress)) {
            webAddressLayout.setError(getString(R.string.type_web_address_required));
            hasError = true;
        }

        if (hasError) {
            return;
        }

        // Uri.encode escapes reserved characters, so "a b/c" becomes "a%20b%2Fc" and the listener
        // receives one encoded string.
        saveListener.onSave(name, Uri.encode(webAddress));

        dismiss();
    }

    private void cancel() {
        cancelListener.onCancel();
        dismiss();
    }

    public void setCancelListener(WebsiteLinkCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setItem(BoomMenuItem item) {
        this.item = item;
    }

    public void setSaveListener(WebsiteLinkSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.boom_menu_open_website);

        if (saveListener != null) {
            // Uses the variant that takes a false flag; submit calls dismiss itself, and only
            // after validation passes.
            setPositiveButtonAndDismiss(android.R.string.ok, this::submit, false);
        }

        if (cancelListener != null) {
            setNegativeButton(android.R.string.cancel, this::cancel);
        }

        ViewGroup group = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_create_website_link, null);
        setContentView(group);

        nameLayout = group.findViewById(R.id.name_group);
        nameEdit = group.findViewById(R.id.name_edit_text);

        webAddressLayout = group.findViewById(R.id.web_address_group);
        webAddressEdit = group.findViewById(R.id.web_address_edit_text);

        if (item != null) {
            nameEdit.setText(item.getActivityName());

            // Decoding reverses the Uri.encode applied in submit, so the user edits the readable
            // address.
            webAddressEdit.setText(Uri.decode(item.getPackageName()));
        }
    }
}
