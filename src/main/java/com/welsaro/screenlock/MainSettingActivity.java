package com.welsaro.screenlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the main settings list, one row per feature whose screen nothing else
 * opens.
 */
public class MainSettingActivity extends BaseActivity {

    private final List<String> rows = new ArrayList<>();
    private ListView listView;
    private SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        rows.add("FAKE_POWER_OFF");
        rows.add("DONATE");

        listView = findViewById(R.id.listview);
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected String getScreenName() {
        return "MainSetting";
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateShakeItemState() {
        refreshAdapter();
    }

    private String getRowTitle(String tag) {
        switch (tag) {
            case "FAKE_POWER_OFF":
                return getString(R.string.fake_power_off_settings);
            case "DONATE":
                return getString(R.string.donate);
            default:
                return tag;
        }
    }

    private String getRowSummary(String tag) {
        return "";
    }

    private void onRowClicked(String tag) {
        switch (tag) {
            case "FAKE_POWER_OFF":
                FakePowerOffSettingsDialog.showFakePowerOffSettings(getFragmentManager());
                break;
            case "DONATE":
                startActivity(new Intent(this, DonateActivity.class));
                break;
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener =
            (parent, view, position, id) -> onRowClicked(rows.get(position));

    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(MainSettingActivity.this).inflate(R.layout.listitem_2linetext, parent, false);
            String tag = rows.get(position);
            view.setTag(tag);
            ((TextView) view.findViewById(R.id.text1)).setText(getRowTitle(tag));
            TextView summary = view.findViewById(R.id.text2);
            String text = getRowSummary(tag);
            summary.setText(text);
            summary.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
