/*
 * Builds and shows a dialog fragment that lists pickable actions in grouped sections and reports
 * the chosen BoomMenuItem to a MenuItemListener, along with the caller's request code. show2 puts
 * the action type, request code and default item into arguments. onCreate inflates the content and
 * starts LoadItemsTask, which fills the per-section lists and the flat rows list on a background
 * thread; its onPostExecute then hides the spinner and populateList binds rows to ActionAdapter.
 * Clicks return through launchItemAction, which either passes the item on directly, opens a
 * website-link dialog, or starts another app's shortcut-creation screen. That last path finishes
 * later: sendAddShortcut rebroadcasts the activity result locally, and shortcutReceiver stores it
 * as an AppShortcutInfo, notifies the listener and closes the dialog.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welsaro.screenlock.item.AppShortcutInfo;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.WebsiteLinkDialog;
import com.welsaro.screenlockpaid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Layout, title and buttons are all built in onCreate, not in a view callback, so getActivity()
 * must be non-null there. The list shows only the loading spinner until LoadItemsTask has finished
 * and populateList has attached the adapter.
 */
public class ActionChooserDialog extends CustomDialogFragment {

    private static final String TAG = ActionChooserDialog.class.getSimpleName();

    /**
     * Set only by show2 and never stored in arguments, so an instance the framework recreates from
     * arguments has no listener: picks then just close the dialog. Cleared in onDestroy.
     */
    private MenuItemListener listener;
    /**
     * requestCode is passed unchanged to every listener call; actionType picks the title and which
     * general items appear. Both are -1 when the arguments lack them.
     */
    private int actionType, requestCode;
    private View rootView;
    /**
     * Used only to prefill the website-link dialog; it can be null when the caller passes none.
     */
    private BoomMenuItem defaultItem;
    /**
     * Title above the list that follows the section of the first visible row while scrolling; see
     * populateList.
     */
    private TextView groupTitleView;
    /**
     * Registered only after a shortcut-creation screen has been started, and fed by the local
     * broadcast that sendAddShortcut sends. It rebuilds an AppShortcutInfo from the standard
     * shortcut extras, persists it, hands the listener a new item carrying the shortcut's id and
     * icon uri, and then closes the dialog.
     */
    private final BroadcastReceiver shortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data == null) {
                return;
            }
            String action = data.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equalsIgnoreCase("com.welsaro.screenlockpaid.boom_menu.action.ADD_APP_SHORTCUT")) {
                // unregister ourselves first, now the shortcut is done
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ScreenLockUtils.getAppContext()).unregisterReceiver(shortcutReceiver);

                // This is the whole activity result attached by sendAddShortcut; the launch
                // intent, name and icon are the standard shortcut extras on it. If it is missing,
                // the receiver has already unregistered itself but the dialog stays open.
                Intent intentForShortcut = data.getParcelableExtra("com.welsaro.screenlockpaid.boom_menu.shortcut.INTENT");

                if (intentForShortcut == null) {
                    return;
                }

                Intent appIntent = intentForShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                String shortcutName = intentForShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                Parcelable extra = intentForShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                Parcelable iconBitmap = intentForShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

                Bitmap b = null;
                Intent.ShortcutIconResource ir = null;
                // A bitmap icon wins, and the icon resource is read only when no bitmap is
                // present. So at most one of b and ir is non-null, and both stay null when the
                // result carries neither.
                if (iconBitmap instanceof Bitmap) {
                    b = (Bitmap) iconBitmap;
                } else {
                    if (extra instanceof Intent.ShortcutIconResource) {
                        ir = (Intent.ShortcutIconResource) extra;
                    }
                }

                AppShortcutInfo shortcutInfo = AppShortcutInfo.create();
                shortcutInfo.setName(shortcutName);
                shortcutInfo.setIconBitmap(b);
                shortcutInfo.setIconResource(ir);
                shortcutInfo.setLaunchIntent(appIntent);
                // Persisted before the listener is called, so the shortcut is stored by the time
                // the listener learns of it.
                shortcutInfo.saveToFile();

                if (listener != null) {
                    // For built-in items the second constructor argument is a fixed custom id;
                    // here it carries the new shortcut's id instead.
                    BoomMenuItem selectedItem = new BoomMenuItem(-1, shortcutInfo.getId());
                    selectedItem.setIconUri(shortcutInfo.getIconUri());

                    listener.onMenuItemSelected(requestCode, selectedItem);
                }

                dismiss();
            }
        }
    };

    /**
     * Flat list the adapter shows. Type 0 rows are section headers with a null item; type 1 rows
     * are pickable items; groupName ties each row to its section. Filled only by LoadItemsTask,
     * before the adapter that shares this list is created.
     */
    private final ArrayList<ListRow> rows = new ArrayList<>();
    /**
     * Per-section lists, held as fields so the background task can fill them. Each one is copied
     * row by row into rows, in a fixed section order.
     */
    private final ArrayList<BoomMenuItem> generalItems = new ArrayList<>();
    private final ArrayList<BoomMenuItem> appItems = new ArrayList<>();
    private final ArrayList<BoomMenuItem> systemItems = new ArrayList<>();
    private final ArrayList<BoomMenuItem> mediaItems = new ArrayList<>();
    private final ArrayList<BoomMenuItem> shortcutItems = new ArrayList<>();

    /**
     * Static bridge for the result of the shortcut-creation screen started in launchItemAction. It
     * checks only that a shortcut intent is present and shows an unsupported-feature toast
     * otherwise. It then wraps the whole result in a local broadcast, which shortcutReceiver
     * handles only while it is registered.
     */
    public static void sendAddShortcut(Intent data) {
        if (data == null) {
            return;
        }

        Intent intentForShortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        if (intentForShortcut == null) {
            ScreenLockUtils.showLongToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
            return;
        }

        Intent broadcast = new Intent("com.welsaro.screenlockpaid.boom_menu.action.ADD_APP_SHORTCUT");
        // The whole result is attached, not just the inner intent, because the receiver reads the
        // name and icon extras from that same outer intent.
        broadcast.putExtra("com.welsaro.screenlockpaid.boom_menu.shortcut.INTENT", data);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ScreenLockUtils.getAppContext()).sendBroadcast(broadcast);
    }

    /**
     * Has three outcomes. Items built from shortcut providers carry the flag and start that
     * provider's shortcut-creation screen, then wait for a broadcast. Custom id 34 opens a
     * website-link dialog over the chooser. Every other item goes straight to the listener, and
     * the dialog closes.
     */
    private void launchItemAction(final BoomMenuItem item) {
        if (item.isFlagged()) {
            final Activity activity = getActivity();
            if (activity == null) {
                dismiss();
                return;
            }

            try {
                // create app shortcut
                Intent appSelectionIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                appSelectionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                appSelectionIntent.setComponent(new ComponentName(item.getPackageName(), item.getActivityName()));
                // Started on the host activity, so its result, with request code 10000, arrives in
                // that activity and not in this fragment.
                activity.startActivityForResult(appSelectionIntent, 10000);

                // Registered after the start call. If starting throws SecurityException, the
                // receiver is never registered, and the catch only logs, shows a toast and closes.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.welsaro.screenlockpaid.boom_menu.action.ADD_APP_SHORTCUT");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ScreenLockUtils.getAppContext()).registerReceiver(shortcutReceiver, filter);

            } catch (SecurityException se) {
                Analytics.logException("create app shortcut", se);
                ScreenLockUtils.showLongToast(activity.getString(R.string.msg_warning_not_support_security));
                dismiss();
            }

        } else if (item.getCustomId() == 34) {
            Activity activity = getActivity();
            if (activity == null) {
                dismiss();
                return;
            }

            WebsiteLinkDialog linkDialog = new WebsiteLinkDialog();
            // Prefilled from the caller's default item. Cancelling it also closes the chooser;
            // saving passes the entered name and url to finishWithItem.
            linkDialog.setItem(defaultItem);
            // Back presses and outside touches are ignored, so this dialog ends only through its
            // cancel or save callbacks.
            linkDialog.setCancelable(false);
            linkDialog.setCancelListener(this::dismiss);
            linkDialog.setSaveListener((name, url) -> finishWithItem(item, name, url));
            linkDialog.show(activity.getFragmentManager(), "create website link");

        } else {
            if (listener != null) {
                listener.onMenuItemSelected(requestCode, item);
            }
            dismiss();
        }
    }

    private void finishWithItem(BoomMenuItem item, String shortcutName, String url) {
        if (listener != null) {
            // The name and url travel in the activity-name and package-name fields of the picked
            // item. The item is changed only when a listener exists; otherwise the chooser just
            // closes.
            item.setActivityName(shortcutName);
            item.setPackageName(url);
            listener.onMenuItemSelected(requestCode, item);
        }
        dismiss();
    }

    /**
     * Shows the loading view and starts a freshly loaded frame animation on it, or hides the view.
     * Called from onCreate, again from LoadItemsTask.onPreExecute, and with false once loading
     * ends.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            AnimationDrawable loadingAnimation = (AnimationDrawable) ContextCompat.getDrawable(getActivity(),
                    R.drawable.loading);

            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.loading)).setImageDrawable(loadingAnimation);

            loadingAnimation.start();
        } else {
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    /**
     * Must run only after LoadItemsTask has filled rows, because the adapter keeps that same list
     * instance and is attached here just once. Returns without wiring anything when the dialog is
     * detached.
     */
    private void populateList() {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        final ActionAdapter adapter = new ActionAdapter(ActionChooserDialog.this, rows);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Keeps the floating title in step with the section of the first visible row. Header rows
        // are skipped, so the title changes only once an item of the next section reaches the top.
        // The EMPTY row matches no branch and leaves the title as it was.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                int firstVisCp = layoutManager.findFirstVisibleItemPosition();
                ListRow row = adapter.getRow(firstVisCp);
                if (row.type == 0) {
                    return;
                }

                String currentGroup = row.groupName;
                if ("GENERAL".equalsIgnoreCase(currentGroup)) {
                    groupTitleView.setText(R.string.action_type_special);
                } else if ("APPLICATIONS".equalsIgnoreCase(currentGroup)) {
                    groupTitleView.setText(R.string.action_type_apps);
                } else if ("SYSTEM".equalsIgnoreCase(currentGroup)) {
                    groupTitleView.setText(R.string.action_type_system);
                } else if ("APP_SHORTCUTS".equalsIgnoreCase(currentGroup)) {
                    groupTitleView.setText(R.string.action_type_app_shortcuts);
                } else if ("MEDIA".equalsIgnoreCase(currentGroup)) {
                    groupTitleView.setText(R.string.action_type_media);
                }
            }
        });

        // The starting title names the first section, because general items have no header row of
        // their own.
        groupTitleView.setText(R.string.action_type_special);
    }

    private void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (getArguments() != null) {
            actionType = getArguments().getInt("action_type", -1);
            requestCode = getArguments().getInt("request_code", -1);
            defaultItem = getArguments().getParcelable("default_boom_menu_item");
        }

        rootView = activity.getLayoutInflater().inflate(R.layout.dialog_action_chooser, null);
        groupTitleView = rootView.findViewById(R.id.current_group);

        // Action types without a branch, such as 2010, leave the title unset; 2000, 2008 and 2009
        // share one title.
        if (actionType == 2007) {
            setTitleRes(R.string.long_press_home_button);
        } else if (actionType == 2000) {
            setTitleRes(R.string.floating_button_action_single_tap);
        } else if (actionType == 2001) {
            setTitleRes(R.string.floating_button_action_double_tap);
        } else if (actionType == 2002) {
            setTitleRes(R.string.floating_button_action_long_press);
        } else if (actionType == 2003) {
            setTitleRes(R.string.floating_button_action_swipe_up);
        } else if (actionType == 2004) {
            setTitleRes(R.string.floating_button_action_swipe_down);
        } else if (actionType == 2005) {
            setTitleRes(R.string.floating_button_action_swipe_right);
        } else if (actionType == 2006) {
            setTitleRes(R.string.floating_button_action_swipe_left);
        } else if (actionType == 2008) {
            setTitleRes(R.string.floating_button_action_single_tap);
        } else if (actionType == 2009) {
            setTitleRes(R.string.floating_button_action_single_tap);
        } else if (actionType == 2011) {
            setTitleRes(R.string.shake_phone_action);
        }

        setContentViewWithFlag(rootView, false);

        // Cancel only dismisses; the listener is not called.
        setNegativeButton(android.R.string.cancel, this::dismiss);

        setLoading(true);

        Analytics.setScreenName("BoomMenuChooser");
        Analytics.trackScreen("BoomMenuChooser");

        // The task gets its own copy of actionType and only a weak reference to this dialog.
        new LoadItemsTask(this, actionType).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;

        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ScreenLockUtils.getAppContext()).unregisterReceiver(shortcutReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * The listener goes straight into the field, while the other values travel in arguments under
     * the keys onCreate reads back. Uses the given activity's framework fragment manager; a null
     * activity shows nothing.
     */
    public static void show2(Activity activity, int actionType, int requestCode, MenuItemListener listener,
                             BoomMenuItem defaultItem) {
        if (activity == null) {
            return;
        }

        ActionChooserDialog dialog = new ActionChooserDialog();
        dialog.setListener(listener);

        Bundle argument = new Bundle();
        argument.putInt("action_type", actionType);
        argument.putInt("request_code", requestCode);
        argument.putParcelable("default_boom_menu_item", defaultItem);
        dialog.setArguments(argument);

        dialog.show(activity.getFragmentManager(), "action chooser dlg");
    }

    public interface MenuItemListener {
        void onMenuItemSelected(int requestCode, BoomMenuItem pickedItem);
    }

    /**
     * Immutable row record whose type also serves as the RecyclerView view type: 0 for a header, 1
     * for an item.
     */
    private static class ListRow {
        final int type;
        final String groupName;
        final BoomMenuItem item;

        ListRow(int type, String groupName, BoomMenuItem item) {
            this.type = type;
            this.groupName = groupName;
            this.item = item;
        }
    }

    /**
     * Builds every section off the main thread and appends rows in order: the EMPTY row, general
     * items, then the system, media, application and app-shortcut sections. It keeps only a weak
     * reference, so if the dialog is gone or detached, the work is skipped.
     */
    private static class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActionChooserDialog> activityRef;
        private final int actionType;
        private long startTime;

        LoadItemsTask(ActionChooserDialog dialog, int actionType) {
            activityRef = new WeakReference<>(dialog);
            this.actionType = actionType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActionChooserDialog dialog = activityRef.get();
            if (dialog == null) {
                return null;
            }

            Activity activity = dialog.getActivity();
            if (activity == null) {
                return null;
            }

            // For action types 2000 to 2007 the list opens with one extra row in the EMPTY group.
            // Its item has custom id 17, and the adapter labels it with a fixed string.
            boolean shouldShowSpecial = actionType == 2000
                    || actionType == 2001
                    || actionType == 2002
                    || actionType == 2003
                    || actionType == 2004
                    || actionType == 2006
                    || actionType == 2005
                    || actionType == 2007;

            if (shouldShowSpecial) {
                dialog.rows.add(new ListRow(1, "EMPTY", new BoomMenuItem(-1, 17)));
            }

            boolean is17OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
            boolean is19OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            boolean is21OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean is23OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            // Same set as above plus 2010; it decides whether item 20 is offered.
            boolean canHideFloatingButton = actionType == 2000
                    || actionType == 2001
                    || actionType == 2002
                    || actionType == 2003
                    || actionType == 2004
                    || actionType == 2006
                    || actionType == 2005
                    || actionType == 2007
                    || actionType == 2010;

            // Items are inserted at index 0, so the list ends in reverse insertion order. Example
            // on API 21+ for action type 2000: 14, 16, 0, 20, 22, 9, 7, 38, 34. For 2010, item 16
            // is left out; below API 19, items 22, 7 and 38 drop out as well.
            dialog.generalItems.add(0, new BoomMenuItem(-1, 34));
            if (is21OrHigher) {
                dialog.generalItems.add(0, new BoomMenuItem(-1, 38));
                dialog.generalItems.add(0, new BoomMenuItem(-1, 7));
            }
            dialog.generalItems.add(0, new BoomMenuItem(-1, 9));
            if (is19OrHigher) {
                dialog.generalItems.add(0, new BoomMenuItem(-1, 22));
            }
            if (canHideFloatingButton) {
                dialog.generalItems.add(0, new BoomMenuItem(-1, 20));
            }
            dialog.generalItems.add(0, new BoomMenuItem(-1, 0));
            if (actionType != 2010) {
                dialog.generalItems.add(0, new BoomMenuItem(-1, 16));
            }
            dialog.generalItems.add(0, new BoomMenuItem(-1, 14));

            // Unlike the later sections, no type 0 header row is added here.
            if (dialog.generalItems.size() > 0) {

                for (int i = 0; i < dialog.generalItems.size(); i++) {
                    dialog.rows.add(new ListRow(1, "GENERAL", dialog.generalItems.get(i)));
                }
            }

            // Same prepend pattern. On API 23+ the order is 10, 11, 12, 13, 19, 18, 30, 31, 29, 1,
            // 2, 4, 8, 21, 3, 6, 5, 15, 32, 33, twenty items; below API 17 only thirteen remain.
            dialog.systemItems.add(0, new BoomMenuItem(-1, 33));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 32));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 15));
            if (is17OrHigher) {
                dialog.systemItems.add(0, new BoomMenuItem(-1, 5));
                dialog.systemItems.add(0, new BoomMenuItem(-1, 6));
                dialog.systemItems.add(0, new BoomMenuItem(-1, 3));
            }
            dialog.systemItems.add(0, new BoomMenuItem(-1, 21));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 8));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 4));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 2));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 1));
            if (is19OrHigher) {
                if (is23OrHigher) {
                    dialog.systemItems.add(0, new BoomMenuItem(-1, 29));
                }
                dialog.systemItems.add(0, new BoomMenuItem(-1, 31));
                dialog.systemItems.add(0, new BoomMenuItem(-1, 30));
            }
            dialog.systemItems.add(0, new BoomMenuItem(-1, 18));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 19));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 13));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 12));
            dialog.systemItems.add(0, new BoomMenuItem(-1, 11));
            if (is21OrHigher) {
                dialog.systemItems.add(0, new BoomMenuItem(-1, 10));
            }

            if (dialog.systemItems.size() > 0) {
                dialog.rows.add(new ListRow(0, "SYSTEM", null));
                for (int i = 0; i < dialog.systemItems.size(); i++) {
                    dialog.rows.add(new ListRow(1, "SYSTEM", dialog.systemItems.get(i)));
                }
            }

            // On API 23+ the order is 36, 37, 35, 23, 28, 24, 25, 26, 27. On API 19 to 22, items
            // 35 and 28 drop out. Below API 19 the list stays empty, so no MEDIA header is added.
            if (is19OrHigher) {
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 27));
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 26));
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 25));
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 24));
            }
            if (is23OrHigher) {
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 28));
            }
            if (is19OrHigher) {
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 23));
                if (is23OrHigher) {
                    dialog.mediaItems.add(0, new BoomMenuItem(-1, 35));
                }
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 37));
                dialog.mediaItems.add(0, new BoomMenuItem(-1, 36));
            }

            if (dialog.mediaItems.size() > 0) {
                dialog.rows.add(new ListRow(0, "MEDIA", null));
                for (int i = 0; i < dialog.mediaItems.size(); i++) {
                    dialog.rows.add(new ListRow(1, "MEDIA", dialog.mediaItems.get(i)));
                }
            }

            // Queries launchable activities; each kept one becomes an item holding package,
            // activity name and label.
            Intent appSelectionIntent = new Intent(Intent.ACTION_MAIN);
            appSelectionIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(appSelectionIntent, 0);

            for (ResolveInfo info : activities) {
                String packageName = info.activityInfo.packageName;
                String activityName = info.activityInfo.name;

                // Skips entries with no package, the one package named here, and activities whose
                // class name contains the given marker.
                if (TextUtils.isEmpty(packageName) || "com.welsaro.flashlight".equalsIgnoreCase(packageName)) {
                    continue;
                }

                if (!TextUtils.isEmpty(activityName) && activityName.contains("LauncherLockScreenActivity")) {
                    continue;
                }

                try {
                    int iconResourceId = info.activityInfo.getIconResource();
                    Resources resources = activity.createPackageContext(packageName, 0).getResources();

                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(packageName)
                            .path(resources.getResourceTypeName(iconResourceId))
                            .path(resources.getResourceEntryName(iconResourceId))
                            .path(String.valueOf(iconResourceId))
                            .build();
                    dialog.appItems.add(new BoomMenuItem(-1, packageName, activityName,
                            info.activityInfo.loadLabel(packageManager).toString(), uri));
                } catch (Exception e) {
                    dialog.appItems.add(new BoomMenuItem(-1, packageName, activityName,
                            info.activityInfo.loadLabel(packageManager).toString(), info.activityInfo.loadIcon(packageManager)));
                }
            }

            // Sorts case-insensitively by label in the default locale, and missing labels compare
            // as empty so they sort first. Example: "Zoom", "alarm" and an empty label come out as
            // the empty one, "alarm", "Zoom".
            Collections.sort(dialog.appItems, (lhs, rhs) -> {

                String leftLabel = !TextUtils.isEmpty(lhs.getLabel()) ? lhs.getLabel() : "";

                String rightLabel = !TextUtils.isEmpty(rhs.getLabel()) ? rhs.getLabel() : "";

                return leftLabel.toLowerCase().compareTo(rightLabel.toLowerCase());
            });

            if (dialog.appItems.size() > 0) {
                dialog.rows.add(new ListRow(0, "APPLICATIONS", null));
                for (int i = 0; i < dialog.appItems.size(); i++) {
                    dialog.rows.add(new ListRow(1, "APPLICATIONS", dialog.appItems.get(i)));
                }
            }

            // Second query: activities that can create shortcuts, skipping this app's own package.
            // Items are built with the trailing flag set to true, which launchItemAction uses to
            // start the shortcut flow.
            appSelectionIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
            appSelectionIntent.addCategory(Intent.CATEGORY_DEFAULT);

            activities = packageManager.queryIntentActivities(appSelectionIntent, 0);

            for (ResolveInfo info : activities) {
                String packageName = info.activityInfo.packageName;
                String activityName = info.activityInfo.name;

                if ("com.welsaro.screenlockpaid".equalsIgnoreCase(packageName)) {
                    continue;
                }

                // Unlike the app loop, any failure here drops the entry entirely instead of
                // falling back to a drawable.
                try {
                    int iconResourceId = info.activityInfo.getIconResource();
                    Resources resources = activity.createPackageContext(packageName, 0).getResources();

                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(packageName)
                            .path(resources.getResourceTypeName(iconResourceId))
                            .path(resources.getResourceEntryName(iconResourceId))
                            .path(String.valueOf(iconResourceId))
                            .build();
                    dialog.shortcutItems.add(new BoomMenuItem(-1, packageName, activityName,
                            info.activityInfo.loadLabel(packageManager).toString(), uri, true));
                } catch (Exception ignore) {
                }
            }

            // Same ordering rule as the app list.
            Collections.sort(dialog.shortcutItems, (lhs, rhs) -> {

                String leftLabel = !TextUtils.isEmpty(lhs.getLabel()) ? lhs.getLabel() : "";

                String rightLabel = !TextUtils.isEmpty(rhs.getLabel()) ? rhs.getLabel() : "";

                return leftLabel.toLowerCase().compareTo(rightLabel.toLowerCase());
            });

            if (dialog.shortcutItems.size() > 0) {
                dialog.rows.add(new ListRow(0, "APP_SHORTCUTS", null));
                for (int i = 0; i < dialog.shortcutItems.size(); i++) {
                    dialog.rows.add(new ListRow(1, "APP_SHORTCUTS", dialog.shortcutItems.get(i)));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            ActionChooserDialog dialog = activityRef.get();

            if (dialog != null) {
                dialog.setLoading(false);
                dialog.populateList();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startTime = System.currentTimeMillis();

            ActionChooserDialog dialog = activityRef.get();

            if (dialog != null) {
                dialog.setLoading(true);
            }
        }
    }

    /**
     * Maps rows to two holder kinds by row type and forwards item clicks to the dialog. It shares
     * the dialog's rows list instead of copying it, and holds the dialog only weakly.
     */
    private static class ActionAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private final WeakReference<ActionChooserDialog> activityRef;

        private final ArrayList<ListRow> rows;
        /**
         * Edge length in pixels for Glide loads, read once from a dimension resource.
         */
        private final int iconSizePx;

        ActionAdapter(ActionChooserDialog dialog, ArrayList<ListRow> rows) {
            this.activityRef = new WeakReference<>(dialog);
            this.rows = rows;

            this.iconSizePx = ScreenLockUtils.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_app_icon);
        }

        /**
         * Does nothing once the dialog has been collected; otherwise launchItemAction decides what
         * the click does.
         */
        private void onItemClicked(BoomMenuItem pickedItem, View v) {
            final ActionChooserDialog dialog = activityRef.get();
            if (dialog == null) {
                return;
            }

            dialog.launchItemAction(pickedItem);
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        public ListRow getRow(int position) {
            return rows.get(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ActionChooserDialog dialog = activityRef.get();
            if (dialog == null) {
                return null;
            }

            if (viewType == 0) {
                View view = dialog.getActivity().getLayoutInflater().inflate(R.layout.dialog_listitem_header, null);
                return new HeaderViewHolder(view);

            } else if (viewType == 1) {
                View view = dialog.getActivity().getLayoutInflater().inflate(R.layout.dialog_listitem_img_1linetext, null);
                return new ItemViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {

            ActionChooserDialog dialog = activityRef.get();
            if (dialog == null) {
                return;
            }

            // Header text follows the row's group. Click listeners are cleared because holders are
            // reused and headers are not clickable.
            if (holder instanceof HeaderViewHolder) {
                String group = rows.get(position).groupName;

                if ("GENERAL".equalsIgnoreCase(group)) {
                    holder.labelView.setText(R.string.action_type_special);
                    holder.itemView.setOnClickListener(null);
                } else if ("APPLICATIONS".equalsIgnoreCase(group)) {
                    holder.labelView.setText(R.string.action_type_apps);
                    holder.itemView.setOnClickListener(null);
                } else if ("SYSTEM".equalsIgnoreCase(group)) {
                    holder.labelView.setText(R.string.action_type_system);
                    holder.itemView.setOnClickListener(null);
                } else if ("APP_SHORTCUTS".equalsIgnoreCase(group)) {
                    holder.labelView.setText(R.string.action_type_app_shortcuts);
                    holder.itemView.setOnClickListener(null);
                } else if ("MEDIA".equalsIgnoreCase(group)) {
                    holder.labelView.setText(R.string.action_type_media);
                    holder.itemView.setOnClickListener(null);
                }

            } else if (holder instanceof ItemViewHolder) {

                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final BoomMenuItem pickedItem = rows.get(position).item;
                // The picked item is captured at each bind, so a reused holder reports the row it
                // currently shows.
                itemViewHolder.itemView.setOnClickListener(v -> onItemClicked(pickedItem, v));

                // labelView and titleView both look up R.id.text1, so for the EMPTY row the fixed
                // string goes into the same text view the title would use.
                if ("EMPTY".equalsIgnoreCase(rows.get(position).groupName)) {
                    holder.labelView.setText(R.string.floating_button_action_not_set);
                } else {
                    itemViewHolder.titleView.setText(pickedItem.getLabel());
                }

                // A uri is loaded through Glide at the fixed icon size, with a placeholder on
                // error. Otherwise the item's own Drawable is shown, as for apps whose uri could
                // not be built.
                final Uri iconUri = pickedItem.getIconUri();
                if (iconUri != null) {
                    Glide.with(dialog.getActivity())
                            .load(iconUri)
                            .override(iconSizePx, iconSizePx)
                            .error(R.drawable.question)
                            .into(itemViewHolder.iconView);
                } else {
                    itemViewHolder.iconView.setImageDrawable(pickedItem.getIcon());
                }

                // Holders are reused, so every branch sets the subtitle's visibility and most also
                // set the badge's, rather than relying on earlier state.
                if (pickedItem.getCustomId() == 32) {
                    itemViewHolder.badgeView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setText(R.string.do_not_disturb_silent_description);
                } else if (pickedItem.getCustomId() == 33) {
                    itemViewHolder.badgeView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setText(R.string.do_not_disturb_vibrate_description);
                } else if (pickedItem.getCustomId() == 22) {
                    itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    // On tablets a second string is appended in parentheses, using the default
                    // locale for formatting.
                    if (ScreenLockUtils.isTabletDevice()) {
                        String description = String.format(Locale.getDefault(), "%1$s (%2$s)", ScreenLockUtils.getAppContext().getResources()
                                .getString(R.string.block_screen_description), ScreenLockUtils.getAppContext().getResources()
                                .getString(R.string.feature_not_support_for_some_phones));
                        itemViewHolder.subtitleView.setText(description);
                    } else {
                        itemViewHolder.subtitleView.setText(R.string.block_screen_description);
                    }
                    itemViewHolder.badgeView.setVisibility(View.GONE);
                } else if (pickedItem.getCustomId() == 20) {
                    itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setText(R.string.boom_menu_hide_floating_button_des);
                } else if (pickedItem.getCustomId() == 34) {
                    itemViewHolder.badgeView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setVisibility(View.GONE);
                } else if (pickedItem.getCustomId() == 38) {
                    itemViewHolder.badgeView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setVisibility(View.GONE);
                } else {
                    itemViewHolder.badgeView.setVisibility(View.GONE);
                    itemViewHolder.subtitleView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Shared holder base; labelView looks up R.id.text1 in whichever layout it wraps.
     */
    private static abstract class BaseViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {

        final TextView labelView;

        BaseViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.text1);
        }
    }

    private static class HeaderViewHolder extends BaseViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds the badge, icon, title and subtitle views; the title is found by the same id as
     * labelView.
     */
    private static class ItemViewHolder extends BaseViewHolder {

        final View badgeView;
        final ImageView iconView;
        final TextView titleView, subtitleView;

        ItemViewHolder(View itemView) {
            super(itemView);

            badgeView = itemView.findViewById(R.id.badge);
            iconView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.text1);
            subtitleView = itemView.findViewById(R.id.text2);
        }
    }
}
