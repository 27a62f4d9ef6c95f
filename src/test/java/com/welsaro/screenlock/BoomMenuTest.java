/*
 * Exercises the floating button's boom menu. It covers the first-launch grid, what each kind of
 * slot does when clicked, toggle slots, the editor's save and cancel, the column limit, the shake
 * action chooser and the animated close. Menus are seeded by writing item JSON into
 * BoomMenuSettings(0) and opened through BoomMenuActivity.start, whose recorded intent builds the
 * variant activity; slots are then read from the grid's view holders. Effects outside the app are
 * checked on Robolectric shadows: started activities, global actions, media keys, the ringer mode,
 * system settings and toasts. Every clickSlot opens a fresh menu, so each click sees the stored
 * settings.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsaro.screenlock.item.AppShortcutInfo;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.BoomMenuSettings;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoomMenuTest {

    /**
     * Robolectric gives each test a fresh application, so the shadow queues read here start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The menu as the floating button opens it (through its PendingIntent). */
    private BoomMenuActivity openMenu() {
        // start records its intent instead of launching, so the helper checks the intent's target
        // class and then builds that activity from it.
        BoomMenuActivity.start(app, 2, 100, 200, 0, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BoomMenuVariantActivity.class.getName(), intent.getComponent().getClassName());
        BoomMenuActivity menu = Robolectric.buildActivity(BoomMenuVariantActivity.class, intent).setup().get();
        // Lets work posted during setup finish before slots are read.
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** Stores a one-page menu of these items, as the editor leaves it. */
    private void storeMenu(BoomMenuItem... items) {
        // Items are stored as a set of JSON strings, so each item's own position places it, not
        // the set's order. Clearing first launch keeps the first-launch items from replacing them.
        BoomMenuSettings settings = new BoomMenuSettings(0);
        HashSet<String> set = new HashSet<>();
        for (BoomMenuItem item : items) {
            set.add(item.toJson().toString());
        }
        settings.setMenuItems(set);
        settings.setFirstLaunch(false);
    }

    private static View slot(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a slot that is not laid out, so
        // callers use only positions shown in the grid.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(Activity activity, int position) {
        return ((TextView) slot(activity, position).findViewById(android.R.id.text1)).getText().toString();
    }

    private BoomMenuActivity clickSlot(int position) {
        BoomMenuActivity menu = openMenu();
        // The click goes to the slot's container view; idling runs whatever the click posts.
        slot(menu, position).findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    private void installApp(String packageName, String label) {
        // A launcher activity under the package makes the app resolve for MAIN/LAUNCHER. The label
        // set on its application info is what the slot shows as its name.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
    }

    @Test
    public void menuOpensWithItsFirstLaunchItems() {
        BoomMenuActivity menu = openMenu();

        List<String> labels = new ArrayList<>();
        // Nine slots are read; eight hold first-launch items and the ninth has an empty label.
        for (int i = 0; i < 9; i++) {
            labels.add(label(menu, i));
        }
        assertEquals(List.of("Lock screen", "Boost", "Flashlight", "Screenshot", "Power menu", "Volume",
                "Auto-rotate", "Wi-Fi", ""), labels);
    }

    @Test
    public void eachKindOfSlotRunsItsAction() {
        installApp("com.example.mail", "Mail");
        // The shortcut is saved under its id, which the slot item below refers to.
        AppShortcutInfo shortcut = AppShortcutInfo.create();
        shortcut.setName("Call Ann");
        shortcut.setLaunchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")));
        shortcut.saveToFile();
        // The assertions below pair each item with its effect: 11 goes home, 2 opens a settings
        // page, 23 sends a media key, then an app by package, a stored shortcut by id, and 16
        // another boom menu. The website item is given as raw JSON, with its encoded address in
        // package_name and its name in act_name.
        storeMenu(new BoomMenuItem(0, 11), new BoomMenuItem(1, 2), new BoomMenuItem(2, 23),
                new BoomMenuItem(3, "com.example.mail", ""), new BoomMenuItem(4, shortcut.getId()),
                new BoomMenuItem("{\"type\":2,\"position\":5,\"custom_id\":34,\"package_name\":\"example.com%2Fnews\",\"act_name\":\"News\"}"),
                new BoomMenuItem(6, 16));
        // Lists the app's own service in the enabled accessibility services. It is then created
        // and connected so the home slot can perform its global action through it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AppAccessibilityService.class).flattenToString());
        AppAccessibilityService service = Robolectric.setupService(AppAccessibilityService.class);
        service.onServiceConnected();

        // Home goes through the accessibility service, and the menu closes.
        assertTrue(clickSlot(0).isFinishing());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
        // A settings page.
        clickSlot(1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A media key: one press, down and up.
        clickSlot(2);
        // One press is dispatched as two events, down then up; only the first event's key code is
        // checked.
        List<KeyEvent> keys = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
        // An app, an app shortcut.
        assertEquals("Mail", label(openMenu(), 3));
        clickSlot(3);
        assertEquals("com.example.mail.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        clickSlot(4);
        assertEquals(Uri.parse("tel:123"), shadowOf(app).getNextStartedActivity().getData());
        // A website without a scheme opens its decoded address over https.
        assertEquals("News", label(openMenu(), 5));
        clickSlot(5);
        assertEquals("https://example.com/news", shadowOf(app).getNextStartedActivity().getDataString());
        // Another boom menu.
        clickSlot(6);
        // The nested menu is requested by its action string, so the check reads the started
        // intent's action.
        assertEquals("com.welsaro.action.SHOW_BOOM_MENU", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void togglesSwitchAndKeepTheMenuOpen() {
        // 1 is the auto-rotate toggle and 32 the ringer toggle, as the checks below show.
        storeMenu(new BoomMenuItem(0, 1), new BoomMenuItem(1, 32));
        // WRITE_SETTINGS is granted so the toggle's write to System settings goes through.
        // Rotation starts off so the click must turn it on.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

        BoomMenuActivity menu = clickSlot(0);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        assertEquals("Auto-rotate has been turned on.", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // The slot shows the live state in the theme's highlight colour.
        assertEquals(app.getColor(R.color.default_primary_text_highlight),
                ((TextView) slot(menu, 0).findViewById(android.R.id.text1)).getCurrentTextColor());

        assertFalse(clickSlot(1).isFinishing());
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    @Test
    public void editorSavesOnFinishAndDiscardsOnCancel() {
        BoomMenuActivity menu = openMenu();
        // menu_action opens the editor for a result, so the menu can rebuild when the editor
        // returns.
        menu.findViewById(R.id.menu_action).performClick();
        Intent editIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(BoomMenuEditVariantActivity.class.getName(), editIntent.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(BoomMenuEditVariantActivity.class, editIntent).setup().get();
        // Adding an item and choosing pink, then finishing, stores both changes: 10 items and the
        // pink theme.
        editor.findViewById(R.id.add_item_btn).performClick();
        editor.findViewById(R.id.color_pink).performClick();
        editor.findViewById(R.id.finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(10, new BoomMenuSettings(0).getItemCount());
        assertEquals("THEME_PINK", new com.welsaro.screenlock.boommenu.ThemeColors(app, 0).getThemeName());

        // The menu rebuilds itself from the saved settings: ten slots, one page.
        shadowOf(menu).receiveResult(editIntent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        ViewGroup pageGroup = menu.findViewById(R.id.boom_menu_page_group);
        assertEquals(1, pageGroup.getChildCount());
        assertEquals(10, ((RecyclerView) menu.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // A second editor deletes an item and picks green, but cancel discards both: the count
        // stays 10 and the theme stays pink.
        editor = Robolectric.buildActivity(BoomMenuEditVariantActivity.class, editIntent).setup().get();
        editor.findViewById(R.id.delete_item_btn).performClick();
        editor.findViewById(R.id.color_green).performClick();
        editor.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(10, new BoomMenuSettings(0).getItemCount());
        assertEquals("THEME_PINK", new com.welsaro.screenlock.boommenu.ThemeColors(app, 0).getThemeName());
    }

    @Test
    public void showingNamesCutsAColumnCountThatNoLongerFits() {
        // Five columns fit without names on this screen, four with them.
        BoomMenuSettings settings = new BoomMenuSettings(0);
        settings.setItemNameVisible(false);
        settings.setMaxSpanCount(5);
        // Built without an intent, the editor reads the stored hidden names and five columns as
        // its starting state.
        Activity editor = Robolectric.buildActivity(BoomMenuEditVariantActivity.class).setup().get();

        // Turning names on recalculates the column count right away. The span row shows 4 before
        // finish stores it as MaxSpanCount.
        editor.findViewById(R.id.display_item_name_group).performClick();
        assertEquals("4", ((TextView) editor.findViewById(R.id.span_count_group).findViewById(R.id.name)).getText().toString());
        editor.findViewById(R.id.finish).performClick();
        assertEquals(4, settings.getSettings().getInt("MaxSpanCount", -1));
    }

    /** Opens the shake action's chooser from its settings row and clicks the row showing text. */
    private void choose(Activity settings, String text) {
        ListView list = settings.findViewById(R.id.listview);
        // The shake action's row is the list's first child, at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The chooser fragment is found by its tag once the looper has committed its transaction.
        android.app.DialogFragment chooser = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("action chooser dlg");
        RecyclerView rows = chooser.getDialog().findViewById(R.id.recycler_view);
        // The dialog's list is measured and laid out at 720 by 20000 px so that every row is bound
        // as a child and can be searched.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 20000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.text1);
            // contentEquals compares the text across CharSequence types, including styled labels.
            if (title != null && text.contentEquals(title.getText())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Throws when no row shows the text, so the test fails at the chooser rather than at a
        // later assertion.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void chooserReturnsAnActionAnAppAWebsiteAndAnAppShortcut() {
        // Runs AsyncTask work inline on the calling thread, so anything the chooser loads that way
        // is done before its rows are searched.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installApp("com.example.mail", "Mail");
        ComponentName creator = new ComponentName("com.example.contacts", "com.example.contacts.DirectDial");
        // An activity for ACTION_CREATE_SHORTCUT with an icon and a label makes the chooser offer
        // it as a shortcut creator named Direct dial.
        android.content.pm.ActivityInfo creatorInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(creator);
        creatorInfo.icon = android.R.drawable.ic_menu_call;
        creatorInfo.nonLocalizedLabel = "Direct dial";
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(creator, filter);
        // start records the settings screen's intent, and the variant activity is built from it.
        PhoneShakingAdvancedActivity.start(app);
        Activity settings = Robolectric.buildActivity(PhoneShakingSettingVariantActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Reads the stored shake item, so each choice is checked after it has been saved.
        FloatingButtonActions actions = new FloatingButtonActions(app);

        choose(settings, "Home");
        // Home is stored as custom id 11, the same id the home slot uses in the earlier test.
        assertEquals(11, actions.getShakePhoneItem().getCustomId());
        choose(settings, "Mail");
        assertEquals("com.example.mail", actions.getShakePhoneItem().getPackageName());

        // A website: its name and encoded address travel in the item's two names.
        choose(settings, "Open website");
        android.app.Dialog link = ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("create website link")).getDialog();
        ((TextView) link.findViewById(R.id.name_edit_text)).setText("News");
        ((TextView) link.findViewById(R.id.web_address_edit_text)).setText("example.com/news");
        // The positive button builds the website item from the name and address typed into the
        // dialog.
        link.findViewById(R.id.positive_btn).performClick();
        ShadowLooper.idleMainLooper();
        BoomMenuItem website = actions.getShakePhoneItem();
        assertEquals(34, website.getCustomId());
        assertEquals("News", website.getActivityName());
        // The address is stored URL-encoded, so decoding it gives back the typed text.
        assertEquals("example.com/news", Uri.decode(website.getPackageName()));

        // An app shortcut: the creator's result becomes a stored shortcut.
        choose(settings, "Direct dial");
        // Choosing a creator starts it for a result. The test then answers with a shortcut name
        // and intent, the extras a creator returns.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(creator, request.intent.getComponent());
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Dial Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5")));
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        BoomMenuItem shortcut = actions.getShakePhoneItem();
        // Type 3 marks the stored item as an app shortcut, labelled with the name the creator
        // returned.
        assertEquals(3, shortcut.getType());
        assertEquals("Dial Ann", shortcut.getLabel());
    }

    /** Back as the platform handles it (Robolectric's own Back skips the activity's finish()). */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        /**
         * The real activity behind the shadow, so that Back can call its own
         * finishAfterTransition.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // Delegates to the real activity's finishAfterTransition, so the menu's own closing
            // behaviour runs on Back.
            activity.finishAfterTransition();
        }
    }

    @Test
    @Config(shadows = PlatformBack.class)
    public void backClosesWithTheAnimation() {
        BoomMenuActivity menu = openMenu();
        // Right after Back, the root view carries an animation and the menu is not yet finishing,
        // so closing waits for the animation.
        menu.onBackPressed();

        assertNotNull(menu.findViewById(R.id.root_view).getAnimation());
        assertFalse(menu.isFinishing());
    }
}
