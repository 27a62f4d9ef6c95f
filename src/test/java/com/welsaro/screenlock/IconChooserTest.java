/*
 * Robolectric tests that drive the icon chooser activity through its callers and its main flows.
 * They cover opening it from settings, from a widget's setup and from the launcher's shortcut
 * request, picking and returning icons, and keeping dialog choices across recreation. They also
 * cover building user icons from a cropped gallery image or the generator, and loading a remote
 * icon. Most tests build the chooser with chooser, reach grid items with cell, press dialog
 * buttons by fragment tag and read the result with finishChooser, while waitFor polls for
 * background work. setUp and tearDown set and reset process-wide state (the WorkManager delegate,
 * Glide, the view animation flag) so each test starts alike.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.bumptech.glide.Glide;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconTarget;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Native graphics gives bitmaps real pixels through drawing, PNG encoding and decoding, which the
 * colour and alpha assertions read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconChooserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The chooser schedules its daily check. WorkManager's own background work needs a newer
        // androidx.core than the build links (BuildCompat.isAtLeastS), so it is held back.
        TaskExecutor held = new TaskExecutor() {
            @Override public void postToMainThread(Runnable runnable) { }
            @Override public Executor getMainThreadExecutor() { return runnable -> { }; }
            @Override public void executeOnBackgroundThread(Runnable runnable) { }
            @Override public SerialExecutor getBackgroundExecutor() { return new SerialExecutor(runnable -> { }); }
        };
        // setDelegate makes this instance the one WorkManager hands out, so scheduling goes to
        // executors that drop every runnable.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build(), held, true));
        // the paging arrow pulses forever; run by frames it would keep the main looper from idling
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance; tearing it down gives the next test a fresh one
        // with an empty cache.
        Glide.tearDown();
        // The shadow flag is static, so it is put back here for tests that run later in the same
        // process.
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, and idles the main looper each round so
     * results posted from other threads get delivered; the final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static IconChooserActivity chooser(Intent intent) {
        // setup runs the activity through create, start and resume; idling afterwards runs work it
        // posted, such as the grid's first layout.
        IconChooserActivity activity = Robolectric.buildActivity(IconChooserAdActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View cell(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers only use cells visible after chooser has idled.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickDialogButton(Activity activity, String tag, int id) {
        // The first idle lets a pending fragment transaction commit so the tag lookup finds the
        // dialog; the second runs what the click posted.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static IconInfo finishChooser(IconChooserActivity activity) {
        // Suits flows where finish returns at once; the floating-button tests below instead press
        // OK on the lock screen guide dialog that finish opens first.
        activity.findViewById(R.id.finish).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("selectedIcon");
    }

    private static int centerColor(ImageView view) {
        // Assumes the view holds a BitmapDrawable; for a 40 x 40 bitmap the pixel read is at (20,
        // 20).
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static void writePng(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // mkdirs creates nested folders such as icon/ under the bucket in
        // remoteIconLoadsThroughStorage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoding gives back exactly the colour drawn here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The settings screen opens the chooser for the floating button and the notification shortcut. */
    @Test
    public void chooserOpensForFloatingButtonAndNotification() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is the chooser type: 2 shows the floating-button preview and alpha
        // slider, 3 the notification preview without alpha, and 7 comes back as the request code.
        IconChooserActivity.launchIconChooser(host, 7, 2);
        ShadowActivity.IntentForResult floating = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(IconChooserAdActivity.class.getName(), floating.intent.getComponent().getClassName());
        assertEquals(7, floating.requestCode);
        IconChooserActivity fb = chooser(floating.intent);
        assertEquals(View.VISIBLE, fb.findViewById(R.id.preview_floating_button).getVisibility());
        assertEquals(View.VISIBLE, fb.findViewById(R.id.seek_alpha).getVisibility());

        IconChooserActivity.launchIconChooser(host, 8, 3);
        IconChooserActivity notification = chooser(shadowOf(host).getNextStartedActivityForResult().intent);
        assertEquals(View.VISIBLE, notification.findViewById(R.id.preview_icon_head).getVisibility());
        assertEquals(View.GONE, notification.findViewById(R.id.seek_alpha).getVisibility());
        assertEquals(3, finishChooser(notification).shortcutType);
    }

    /** A picked floating-button icon comes back with its options, and the button settings are stored. */
    @Test
    public void pickedFloatingIconAndOptionsAreReturnedAndStored() {
        IconChooserActivity activity = chooser(new Intent(app, IconChooserAdActivity.class).putExtra("type", 2));
        cell(activity, 6).performClick(); // key 92, a remote icon
        ((SeekBar) activity.findViewById(R.id.seek_alpha)).setProgress(100);
        activity.findViewById(R.id.more_button_group).performClick();
        activity.findViewById(R.id.auto_move_checktextview).performClick();
        activity.findViewById(R.id.fullscreen_checktextview).performClick();
        activity.findViewById(R.id.finish).performClick();
        // For type 2 the result is only set after the guide dialog's OK.
        clickDialogButton(activity, "lock screen guide dlg", R.id.positive_btn);

        IconInfo icon = shadowOf(activity).getResultIntent().getParcelableExtra("selectedIcon");
        assertEquals(92, icon.key);
        assertEquals("icon/screen_lock_icon_91.png", icon.firebasePath);
        assertEquals(2, icon.shortcutType);
        assertEquals(100, icon.alpha);
        assertTrue(icon.autoHideInFullscreenMode);
        assertTrue(AppSettings.getInstance().isFBAutoMove());
        // The stored position 1 follows from the auto move toggle pressed above.
        assertEquals(1, AppSettings.getInstance().getFloatingShortcutPos());
    }

    /** The move-back and idle mode dialogs keep the user's choice, and their OK still reaches the chooser, when the chooser is recreated. */
    @Test
    public void timeDialogsSurviveRecreation() {
        ActivityController<IconChooserAdActivity> controller = Robolectric.buildActivity(IconChooserAdActivity.class,
                new Intent(app, IconChooserAdActivity.class).putExtra("type", 2)).setup();
        IconChooserActivity activity = controller.get();
        activity.findViewById(R.id.more_button_group).performClick();
        // The button position row's setting button opens the move-back time dialog.
        activity.findViewById(R.id.button_position).findViewById(R.id.setting_btn).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment moveBack = (DialogFragment) activity.getFragmentManager().findFragmentByTag("auto move dlg");
        ((SeekBar) moveBack.getDialog().findViewById(R.id.duration)).setProgress(5);
        // Recreation rebuilds the activity while the dialog is open; pressing OK on the rebuilt
        // dialog must still reach the new chooser, which the reopened dialog shows as 6 seconds.
        activity = controller.recreate().get();
        clickDialogButton(activity, "auto move dlg", R.id.positive_btn);
        activity.findViewById(R.id.more_button_group).performClick();
        activity.findViewById(R.id.button_position).findViewById(R.id.setting_btn).performClick();
        ShadowLooper.idleMainLooper();
        moveBack = (DialogFragment) activity.getFragmentManager().findFragmentByTag("auto move dlg");
        assertEquals("6 seconds", ((TextView) moveBack.getDialog().findViewById(R.id.count_down_value)).getText().toString());
        clickDialogButton(activity, "auto move dlg", R.id.neggtive_btn);

        activity.findViewById(R.id.idle_mode_checktextview).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("idle mode dlg");
        ((SeekBar) dialog.getDialog().findViewById(R.id.idle_time)).setProgress(0);

        // Recreation with the idle mode dialog open: its seconds, alpha and icon come back from
        // its saved state.
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("idle mode dlg");
        assertEquals("1 second", ((TextView) dialog.getDialog().findViewById(R.id.idle_time_value)).getText().toString());
        // A drawable in the preview shows the icon survived recreation.
        assertNotNull(((ImageView) dialog.getDialog().findViewById(R.id.idle_preview)).getDrawable());
        clickDialogButton(activity, "idle mode dlg", R.id.positive_btn);
        activity.findViewById(R.id.finish).performClick();
        clickDialogButton(activity, "lock screen guide dlg", R.id.positive_btn);
        // The 1-second choice is stored as 1000 ms once the chooser finishes.
        assertEquals(1000, AppSettings.getInstance().getFloatingShortcutIdleTime());
    }

    /** A gallery image cropped to a circle becomes a user icon; deleting the last one leaves a usable list. */
    @Test
    public void croppedGalleryImageBecomesUserIcon() throws Exception {
        // Grants both storage permissions so the chooser's permission checks pass in the gallery
        // flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Pick";
        // Registers a resolvable activity for the image pick intent so the gallery tile has
        // something to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        IconChooserActivity activity = chooser(new Intent(app, IconChooserAdActivity.class).putExtra("type", 1));

        cell(activity, 0).performClick(); // the gallery tile
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A made-up content URI stands as the picked image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // Choosing the circle shape leads to the crop request checked next.
        clickDialogButton(activity, "icon shape chooser dlg", R.id.circle);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writePng(new File(output.getPath()), Color.RED); // what uCrop writes
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        // -10001 is the key the first user icon is expected to get.
        File icon = new File(ScreenLockUtils.getUserIconPath(app, -10001));
        // Saving runs off the main thread; the wait ends once the icon file exists and the crop
        // output is gone.
        waitFor(() -> icon.exists() && !new File(output.getPath()).exists());
        Bitmap saved = BitmapFactory.decodeFile(icon.getPath());
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        // A transparent corner shows the square image was cut to a circle.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0))); // cut to a circle
        assertEquals("-10001", AppSettings.getInstance().getIconSet());
        ShadowLooper.idleMainLooper();
        // The gallery and create tiles take positions 0 and 1, so the new user icon is expected at
        // 2.
        assertEquals(-10001, ((IconGridAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter()).getItem(2).key);

        cell(activity, 2).findViewById(R.id.delete).performClick();
        clickDialogButton(activity, "remove user icon dialog", R.id.positive_btn);
        // Removing the only user icon deletes its file, clears the stored icon set, and leaves key
        // 1 as the returned selection.
        assertFalse(icon.exists());
        assertNull(AppSettings.getInstance().getIconSet());
        assertEquals(1, finishChooser(activity).key);
    }

    /** The generator saves a ring of the stroke colour with a clear middle, and hands back its key. */
    @Test
    public void generatorMakesCircleIcon() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IconChooserActivity activity = chooser(new Intent(app, IconChooserAdActivity.class).putExtra("type", 1));
        cell(activity, 1).performClick(); // the create tile
        ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        // The create tile starts the generator variant; its intent is reused below to run the
        // generator directly.
        assertEquals(IconGeneratorVariantActivity.class.getName(), start.intent.getComponent().getClassName());

        IconGeneratorActivity generator = Robolectric.buildActivity(IconGeneratorVariantActivity.class, start.intent).setup().get();
        ShadowLooper.idleMainLooper();
        generator.findViewById(R.id.finish).performClick();
        Intent result = shadowOf(generator).getResultIntent();
        // 0 is only the default if the extra is missing.
        int key = result.getIntExtra("key", 0);
        Bitmap ring = BitmapFactory.decodeFile(ScreenLockUtils.getUserIconPath(app, key));
        // A transparent centre and the stroke colour one pixel below the top edge make a ring.
        assertEquals(0, Color.alpha(ring.getPixel(ring.getWidth() / 2, ring.getHeight() / 2)));
        assertEquals(Color.parseColor("#00bcd4"), ring.getPixel(ring.getWidth() / 2, 1));
        assertEquals(String.valueOf(key), AppSettings.getInstance().getIconSet());

        // Feeding the generator's result back makes the new file-based icon (source type 4) the
        // chooser's selection.
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        IconInfo chosen = finishChooser(activity);
        assertEquals(key, chosen.key);
        assertEquals(4, chosen.sourceType);
    }

    /** A remote icon is read from the storage folder the config names; a missing one fails. */
    @Test
    public void remoteIconLoadsThroughStorage() throws Exception {
        File bucket = new File(app.getFilesDir(), "bucket");
        writePng(new File(bucket, "icon/screen_lock_icon_2.png"), Color.BLUE);
        // The test relies on the config fetch reading this file, so its storage_dir points remote
        // icons at the local bucket folder.
        Files.write(new File(app.getFilesDir(), "remote_config.json").toPath(),
                ("{\"storage_dir\": \"" + bucket.getPath() + "\"}").getBytes(StandardCharsets.UTF_8));
        RemoteConfig.fetchRemoteConfig(null);
        IconInfo info = IconRepository.getInstance().queryIcon(app, 2);
        // Source type 5 is the remote kind that IdleModeDialog.loadPreview hands to the
        // repository's icon source.
        assertEquals(5, info.sourceType);

        // One-element arrays let the anonymous target record results from its callbacks.
        Bitmap[] loaded = new Bitmap[1];
        boolean[] failed = new boolean[1];
        IconTarget target = new IconTarget() {
            @Override public void onLoadStarted(Drawable placeholder) { }
            @Override public void onLoadCleared() { }
            @Override public void onLoadFailed(Drawable errorDrawable) { failed[0] = true; }
            @Override public void onResourceReady(Bitmap bitmap) { loaded[0] = bitmap; }
        };
        IconRepository.getInstance().getIconSource().withKey(info.firebasePath).withSize(40, 40).setCallback(target).build().load(app);
        waitFor(() -> loaded[0] != null);
        assertEquals(Color.BLUE, loaded[0].getPixel(20, 20));

        // The same target is reused; a path missing from the bucket must reach onLoadFailed.
        IconRepository.getInstance().getIconSource().withKey("icon/missing.png").withSize(40, 40).setCallback(target).build().load(app);
        waitFor(() -> failed[0]);
    }

    /** A new widget gets the chosen icon, and its tap starts the lock. */
    @Test
    public void widgetIsConfiguredAndTapLocks() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(ScreenLockAppWidgetProvider.class, R.layout.appwidget_s);
        Activity configure = Robolectric.buildActivity(AppWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ShadowActivity.IntentForResult open = shadowOf(configure).getNextStartedActivityForResult();
        // The configure activity opens the chooser in widget mode, where the size slider is shown.
        assertTrue(open.intent.getBooleanExtra("isWidget", false));
        IconChooserActivity activity = chooser(open.intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_size).getVisibility());
        IconInfo icon = finishChooser(activity);

        shadowOf(configure).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("selectedIcon", icon));
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget's icon key is kept in the AppWidget preferences under the widget id as a
        // string; mode 0 is private mode.
        assertEquals(icon.key, app.getSharedPreferences("AppWidget", 0).getInt(String.valueOf(widgetId), 0));
        ShadowLooper.idleMainLooper();
        // Clears earlier starts so the next started activity is the one the tap launches.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(manager).getViewFor(widgetId).performClick();
        assertEquals(ScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The launcher's "add shortcut" gets a named lock shortcut with the chosen icon. */
    @Test
    public void homeShortcutIsReturned() {
        Activity add = Robolectric.buildActivity(AddScreenLockShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ShadowActivity.IntentForResult open = shadowOf(add).getNextStartedActivityForResult();
        // The launcher shortcut flow uses chooser type 1.
        assertEquals(1, open.intent.getIntExtra("type", 0));
        IconChooserActivity activity = chooser(open.intent);
        ((EditText) activity.findViewById(R.id.shortcut_name_edit_text)).setText("Night");
        IconInfo icon = finishChooser(activity);

        shadowOf(add).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("selectedIcon", icon));
        Intent shortcut = shadowOf(add).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("Night", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent lock = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ScreenLockActivity.class.getName(), lock.getComponent().getClassName());
        Intent.ShortcutIconResource iconResource = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The shortcut icon is compared by resource name, since it is passed as a resource name
        // and not as an id.
        assertEquals(app.getResources().getResourceName(icon.iconResId), iconResource.resourceName);
    }

    /**
     * The gallery tile keeps its gallery image once Glide has settled (a cold cache: the first
     * check); an invalid type ends the chooser before it builds its screen; a cancelled clock
     * chooser puts the selection back.
     */
    @Test
    public void chooserFaults() throws Exception {
        IconChooserActivity home = chooser(new Intent(app, IconChooserAdActivity.class).putExtra("type", 1));
        ImageView galleryCell = cell(home, 0).findViewById(R.id.image);
        int galleryColor = Color.parseColor("#8E24AA");
        // Polls for up to 60 rounds of 25 ms while the tile still shows the gallery colour; if a
        // load replaces it, the loop stops early and the assert fails.
        for (int i = 0; i < 60 && centerColor(galleryCell) == galleryColor; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(galleryColor, centerColor(galleryCell));

        IconChooserActivity invalid = Robolectric.buildActivity(IconChooserAdActivity.class,
                new Intent().putExtra("type", -1)).setup().get();
        assertTrue(invalid.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invalid).getResultCode());
        assertNull(invalid.findViewById(R.id.recycler_view));

        IconChooserActivity floating = chooser(new Intent(app, IconChooserAdActivity.class).putExtra("type", 2));
        cell(floating, 4).performClick(); // the clock tile
        ShadowActivity.IntentForResult clock = shadowOf(floating).getNextStartedActivityForResult();
        assertEquals(ClockViewChooserActivity.class.getName(), clock.intent.getComponent().getClassName());
        // A cancelled clock chooser sends no data, and the earlier selection, key 1, must come
        // back.
        shadowOf(floating).receiveResult(clock.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        floating.findViewById(R.id.finish).performClick();
        clickDialogButton(floating, "lock screen guide dlg", R.id.positive_btn);
        IconInfo kept = shadowOf(floating).getResultIntent().getParcelableExtra("selectedIcon");
        assertEquals(1, kept.key);
    }
}
