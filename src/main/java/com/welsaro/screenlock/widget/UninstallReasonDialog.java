/*
 * Uninstall-feedback dialog: a single-choice ListView of reasons, each a numeric code with an
 * analytics label. Tapping a row stores its code in the adapter, redraws the radio boxes and
 * enables confirm; code 8 hides the list and shows a free-text field instead. Confirm sends one
 * analytics property for the chosen reason, then calls the confirm listener and dismisses, while
 * cancel calls the cancel listener and dismisses. Listeners must be set before onCreate, since
 * each button is added only when its listener is non-null there. Tip buttons on some rows pass
 * their code to ScreenLockUtils.openFaq.
 */
package com.welsaro.screenlock.widget;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;

public class UninstallReasonDialog extends CustomDialogFragment {
    /**
     * Log and Debug
     */
    @SuppressWarnings("unused")
    private static final String TAG45 = UninstallReasonDialog.class.getSimpleName();

    public interface ReasonChangedListener {
        void onReasonChanged(int reason);
    }

    public interface ReasonConfirmListener {
        void onConfirm(int reason);
    }

    public interface ReasonCancelListener {
        void onCancel();
    }

    private EditText otherReasonEditText;
    private ReasonAdapter adapter;
    private ListView listView;
    private final ArrayList<ReasonItem> reasonItemList = new ArrayList<>();
    /**
     * Code of the chosen reason, -1 while nothing is picked. The confirm listener receives this
     * value, while sendFeedback reads the adapter's copy instead.
     */
    private int selectedReason = -1;

    private ReasonChangedListener reasonListener;
    private ReasonConfirmListener confirmListener;
    private ReasonCancelListener cancelListener;

    /**
     * Caches a row's views together with its current position and item; getView rebinds it each
     * time and stores it as the row's tag.
     */
    private static class ReasonViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public ReasonItem item;
        public final TextView label;
        public final SimiRadioBox radioBox;
        public final View tipsButton;

        public ReasonViewHolder(View itemView, int position, ReasonItem item, TextView label, SimiRadioBox radioBox, View tipsButton) {
            super(itemView);
            this.position = position;
            this.item = item;
            this.label = label;
            this.radioBox = radioBox;
            this.tipsButton = tipsButton;
        }

    }

    /**
     * Row click handler: reads the reason code from the row's holder tag, selects it, updates the
     * confirm button and notifies the reason listener.
     */
    private void onReasonClicked(AdapterView<?> parent, View view, int position, long id) {
        if (view == null) {
            return;
        }

        // defaults to the "other" reason
        int reason = 8;
        // The code comes from the holder that getView stored as the tag, so it follows list order
        // rather than the row position; for example, position 3 holds code 9.
        try {
            ReasonViewHolder holder = (ReasonViewHolder) view.getTag();
            reason = holder.item.reasonCode;
        } catch (NumberFormatException e) {
            // intentional ignore
        }
        // The adapter's selected code decides which radio box getView checks.
        adapter.setSelectedCode(reason);

        // A row without a radioBox stops here, after the adapter already holds the new code but
        // before any listener is told.
        SimiRadioBox radioBox = view.findViewById(R.id.radioBox);
        if (radioBox == null){
            return;
        }

        // ListView click positions are zero or more, so any real row enables confirm.
        boolean confirmEnabled = position >= 0;
        // Choosing "other" swaps the list for the text field and focuses it; nothing in this class
        // shows the list again afterwards.
        if (reason == 8) {
            otherReasonEditText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            otherReasonEditText.requestFocus();

            otherReasonEditText.setOnFocusChangeListener((focusView, hasFocus) -> {
            });

        }

        selectedReason = reason;
        adapter.notifyDataSetChanged();
        setConfirmEnabled(confirmEnabled);

        if (reasonListener != null) {
            reasonListener.onReasonChanged(reason);
        }
    }

    /**
     * Finds the item whose code matches the adapter's selection and reports it as a user property
     * keyed by the item's label. With nothing selected (-1), no item matches and nothing is sent.
     * Codes 8 and 2 add fingerprint enrollment, the fingerprint setting, the device model and the
     * SDK level, and 8 also appends the typed text. Code 9 sends only the model and SDK, for
     * example the model followed by " 30" on SDK 30. Every other code sends an empty value.
     */
    private void sendFeedback() {
        int reason = adapter.getSelectedCode();

        for (int i = 0; i < reasonItemList.size(); i++) {
            ReasonItem item = reasonItemList.get(i);
            if (item == null) {
                continue;
            }

            if (reason == item.reasonCode) {
                if (reason == 8) {
                    // track other reason
                    String extraValue = "" + ScreenLockUtils.hasFingerprintEnrolled(getActivity());
                    extraValue += " ";
                    // fingerprint services
                    extraValue += AppSettings.getInstance().isFingerprintSupportEnabled();
                    extraValue += " ";
                    extraValue += Build.MODEL + " " + Build.VERSION.SDK_INT;
                    extraValue += " ";
                    extraValue += otherReasonEditText.getEditableText().toString();
                    Analytics.trackUserProperty(item.label, extraValue);

                } else if (reason == 2) {
                    String extraValue = "" + ScreenLockUtils.hasFingerprintEnrolled(getActivity());
                    extraValue += " ";
                    // fingerprint services
                    extraValue += AppSettings.getInstance().isFingerprintSupportEnabled();
                    extraValue += " ";
                    extraValue += Build.MODEL + " " + Build.VERSION.SDK_INT;

                    Analytics.trackUserProperty(item.label, extraValue);

                } else if (reason == 9) {
                    String extraValue = Build.MODEL + " " + Build.VERSION.SDK_INT;
                    Analytics.trackUserProperty(item.label, extraValue);
                } else {
                    Analytics.trackUserProperty(item.label, "");
                }
            }
        }
    }

    private void persistReason(int reason) {
        ScreenLockUtils.openFaq(reason);
    }

    /**
     * Called from onStart so the button matches the adapter's selection, which is -1 on a fresh
     * dialog.
     */
    private void updateConfirmButton() {
        setConfirmEnabled(adapter.getSelectedCode() >= 0);
    }

    /**
     * The confirm button is CustomDialogFragment's own positive_btn; the AlertDialog's built-in
     * positive button is never shown.
     */
    private void setConfirmEnabled(boolean enabled) {
        setPositiveButtonEnabled(enabled);
    }

    /**
     * Feedback is sent before the listener runs and before the dialog closes.
     */
    private void confirm() {
        sendFeedback();
        confirmListener.onConfirm(selectedReason);
        dismiss();
    }

    private void cancel() {
        cancelListener.onCancel();
        dismiss();
    }


    public void setCancelListener(ReasonCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setReasonListener(ReasonChangedListener reasonListener) {
        this.reasonListener = reasonListener;
    }

    public void setConfirmListener(ReasonConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.uninstall_reason);


        if (confirmListener != null) {
            // Added only when a listener is already set, so setConfirmListener must be called
            // before the dialog is created; the same holds for the cancel button.
            setPositiveButton(R.string.uninstall, this::confirm);
        }

        if (cancelListener != null) {
            setNegativeButton(android.R.string.cancel, this::cancel);
        }

        // Inflated with a null parent because CustomDialogFragment places the view through
        // setContentView.
        ViewGroup group = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_uninstall, null);
        setContentView(group);
        otherReasonEditText = group.findViewById(R.id.other_reason_edit_text);
        listView = group.findViewById(R.id.listview);

        listView.setOnItemClickListener((parent, itemView, position, id) -> onReasonClicked(parent, itemView, position, id));

        // Building the adapter fills reasonItemList, so the list is empty until this line runs.
        adapter = new ReasonAdapter();
        listView.setAdapter(adapter);

        // Reset so that a newly created dialog starts with no reason chosen.
        selectedReason = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        listView.setAdapter(null);
        // The list must be cleared because the adapter constructor appends to it instead of
        // replacing it.
        reasonItemList.clear();
        if (adapter != null) {
            adapter = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateConfirmButton();
    }

    /**
     * Adapter over the outer reasonItemList; it keeps the selected code itself and checks
     * whichever row carries that code.
     */
    class ReasonAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        private int selectedCode;

        public ReasonAdapter() {
            this.selectedCode = -1;
            // getActivity must be non-null here, so the adapter can only be built while the
            // fragment is attached, as it is in onCreate.
            this.inflater = getActivity().getLayoutInflater();

            // Insertion order is display order, and the codes are not sequential: 9 sits fourth
            // and 8 last.
            reasonItemList.add(new ReasonItem(0, "understand"));
            reasonItemList.add(new ReasonItem(1, "easy"));
            reasonItemList.add(new ReasonItem(2, "fingerprint"));
            reasonItemList.add(new ReasonItem(9, "feature off"));
            // The translation label includes the ISO3 language code and the resource_language
            // string, so the reported key differs per language.
            reasonItemList.add(new ReasonItem(3, "translation_"+ScreenLockUtils.getLanguageCodeIso3()+"_"+getString(R.string.resource_language)));
            reasonItemList.add(new ReasonItem(4, "notification"));
            reasonItemList.add(new ReasonItem(6, "ads"));
            reasonItemList.add(new ReasonItem(7, "weather"));
            reasonItemList.add(new ReasonItem(8, "other"));
        }

        private int getSelectedCode() {
            return selectedCode;
        }

        private void setSelectedCode(int code) {
            this.selectedCode = code;
        }

        @Override
        public int getCount() {
            return reasonItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ReasonItem item = reasonItemList.get(position);
            ReasonViewHolder holder;
            // New rows look up their views once; recycled rows reuse the holder kept in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_listitem_1linetext_radiobox, null);

                TextView label = convertView.findViewById(R.id.text1);
                View tipsButton = convertView.findViewById(R.id.tips_btn);
                SimiRadioBox radioBox = convertView.findViewById(R.id.radioBox);

                holder = new ReasonViewHolder(convertView, position, item, label, radioBox, tipsButton);

            } else {
                holder = (ReasonViewHolder) convertView.getTag();
            }
            // Position and item are reset on every bind because a recycled holder still points at
            // the row it last showed.
            holder.position = position;
            holder.item = item;

            switch (item.reasonCode) {
                case 0:
                    holder.label.setText(R.string.uninstall_reason_understand);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.label.setText(R.string.uninstall_reason_easy);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.label.setText(R.string.uninstall_reason_fingerprint);
                    holder.tipsButton.setVisibility(View.VISIBLE);

                    // The click listener is set again on each bind so the lambda captures this
                    // row's item.
                    holder.tipsButton.setOnClickListener((tipView) -> onFingerprintTipClick(item, tipView));

                    break;
                case 3:
                    holder.label.setText(R.string.uninstall_reason_translation);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.label.setText(R.string.uninstall_reason_notifications);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.label.setText(R.string.uninstall_reason_power_consumption);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.label.setText(R.string.uninstall_reason_other);
                    holder.tipsButton.setVisibility(View.VISIBLE);

                    holder.tipsButton.setOnClickListener((tipView) -> onOtherTipClick(item, tipView));

                    break;
                case 6:
                    holder.label.setText(R.string.uninstall_reason_advertisement);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 7:
                    holder.label.setText(R.string.uninstall_reason_weather);
                    holder.tipsButton.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.label.setText(R.string.uninstall_reason_feature_auto_off);
                    holder.tipsButton.setVisibility(View.VISIBLE);

                    holder.tipsButton.setOnClickListener((tipView) -> onFeatureOffTipClick(item, tipView));
                    break;
            }
            // Only the row whose code equals selectedCode is checked, which keeps the list
            // single-choice.
            if (selectedCode == item.reasonCode) {
                holder.radioBox.setChecked(true);
            } else {
                holder.radioBox.setChecked(false);
            }
            // Stored as the tag so that onReasonClicked and view recycling can find the holder.
            convertView.setTag(holder);

            return convertView;
        }

        /**
         * Each tip handler passes the row's code to persistReason, which opens the FAQ for that
         * code.
         */
        private void onFingerprintTipClick(ReasonItem item, View view) {
            persistReason(item.reasonCode);
        }

        private void onOtherTipClick(ReasonItem item, View view) {
            persistReason(item.reasonCode);
        }

        private void onFeatureOffTipClick(ReasonItem item, View view) {
            persistReason(item.reasonCode);
        }
    }

    /**
     * Immutable pair of a reason code and the label used as the analytics key.
     */
    static class ReasonItem {
        final int reasonCode;
        final String label;

        ReasonItem(int reasonCode, String label) {
            this.reasonCode = reasonCode;
            this.label = label;
        }
    }
}
