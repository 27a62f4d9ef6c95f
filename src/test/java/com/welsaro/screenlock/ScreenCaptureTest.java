/*
 * Exercises the capture flows under Robolectric with native graphics. It covers a screenshot
 * through ScreenCaptureVariantActivity and ScreenCaptureService, the quick settings tile's
 * countdown, the MediaBrowserVariantActivity gallery and its actions, and screen recording through
 * ScreenRecorderActivity and ScreenRecorderService. The shadows named in Config replace the
 * device's capture, projection and recorder classes. Before each test, setup grants storage and
 * audio permissions, mounts storage, reuses ScreenCaptureRedirectTest's MediaStore and folder
 * setup, and clears the projection state kept in statics, so no test sees consent given in
 * another. Each flow is driven by hand: start the activity, answer consent, run the service on the
 * intent it queued, idle, then build the finish activity from the intent the service started.
 */
package com.welsaro.screenlock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.tmall.ultraviewpager.UltraViewPager;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderActivity;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderConfig;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderService;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screenshots, the result gallery and screen recording, on the device
 * stand-ins (DeviceScreenShadows, MediaIndex).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceScreenShadows.Manager.class, DeviceScreenShadows.Projection.class,
        DeviceScreenShadows.Recorder.class})
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void deviceWithStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenCaptureRedirectTest.setUpDevice();
        ScreenCaptureHelperActivity.clearProjectionIntent();
        ScreenRecorderActivity.resetProjectionData();
        // Every test starts with the screenshot extension setting at 1 unless it changes it.
        AppSettings.getInstance().setScreenshotExtension(1);
    }

    /** Lets time pass on the main thread and runs what the other threads have queued. */
    private static void idle(int millis) {
        // Time advances in 100 ms slices, so idle(1000) moves the main clock ten times and drains
        // every other looper after each slice; any value from 1 to 100 runs one slice, and 0 runs
        // none.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Other loopers are idled without advancing their clocks, so this runs only the
                // tasks already due on them.
                shadowOf(looper).idle();
            }
        }
    }

    /** Runs the app until its gallery shows pages; Glide loads the pictures on its own threads, in real time. */
    private static void idleUntilShown(Activity gallery) throws InterruptedException {
        ViewGroup pages = gallery.findViewById(R.id.gallery_root);
        // Up to 200 rounds, each of 100 ms simulated time and 10 ms real time, wait for the first
        // page; the loop stops as soon as the container has a child.
        for (int i = 0; i < 200 && pages.getChildCount() == 0; i++) {
            idle(100);
            // The real sleep gives Glide's threads wall-clock time to load the picture, which
            // simulated time cannot give them.
            Thread.sleep(10);
        }
        // Whether or not a page appeared, another 500 ms is idled so the page can finish binding.
        idle(500);
    }

    /** Answers the system's capture consent dialog that the activity opened. */
    private static void grantConsent(Activity activity) {
        // The consent screen is the activity's next for-result start, and it is answered with
        // RESULT_OK and an empty data intent.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
    }

    private static Bitmap draw(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it can be compared pixel for pixel
        // with the saved screenshot.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int mediaRows(android.net.Uri collection, String path) {
        try (Cursor rows = app.getContentResolver().query(collection, null,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
            return rows.getCount();
        }
    }

    /** Runs the capture service on the intent it was started with; returns the activity it started after. */
    private Intent runCaptureService(ServiceController<ScreenCaptureService> service) {
        // The service is started, with start id 1, on the intent the helper queued; one simulated
        // second then lets the capture run to its finish.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle(1000);
        return shadowOf(app).getNextStartedActivity();
    }

    /** A screenshot from the helper activity, its consent given; returns the finish the service started. */
    private Intent screenshot() {
        ScreenCaptureVariantActivity helper = Robolectric.buildActivity(ScreenCaptureVariantActivity.class,
                new Intent(app, ScreenCaptureVariantActivity.class)).setup().get();
        grantConsent(helper);
        return runCaptureService(Robolectric.buildService(ScreenCaptureService.class).create());
    }

    @Test
    public void helperActivityScreenshotSavesTheScreenAndNotifies() {
        // With result display off, the finish is checked to post the notification instead of
        // opening the gallery.
        AppSettings.getInstance().setScreenCaptureResult(false);
        // This settings screen is what the capture records, and it is drawn later for the
        // comparison.
        Activity screen = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        Intent finish = screenshot();

        String path = finish.getStringExtra("filePath");
        // The decoded file must match the drawn screen exactly, pixel for pixel.
        assertTrue(BitmapFactory.decodeFile(path).sameAs(draw(screen)));
        assertEquals(1, mediaRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path));
        Robolectric.buildActivity(ScreenCaptureVariantActivity.class, finish).setup();
        // Simulated time passes before the notification is read.
        idle(1500);
        Notification shown = shadowOf(notifications).getNotification(R.string.screen_capture_click_to_view);
        // The content intent carries the saved file's path in its path extra.
        assertEquals(path, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("path"));
    }

    @Test
    public void tileCountsDownThenCaptures() {
        ScreenCaptureQuickSettingsService tile = Robolectric.setupService(ScreenCaptureQuickSettingsService.class);
        // A tile click starts the helper activity, which is then built from that queued intent.
        tile.onClick();
        ScreenCaptureVariantActivity helper = Robolectric.buildActivity(ScreenCaptureVariantActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        grantConsent(helper);
        ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class)
                .withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // After 200 ms, the countdown notification's text is a number above zero.
        idle(200);
        Notification countdown = shadowOf(notifications).getNotification(R.string.boom_menu_capture);
        assertTrue(Integer.parseInt(shadowOf(countdown).getContentText().toString()) > 0);

        // Four more simulated seconds run out the countdown; runCaptureService then feeds the same
        // service controller the next start it queued and waits for the finish.
        idle(4000);
        Intent finish = runCaptureService(service);
        assertTrue(new File(finish.getStringExtra("filePath")).isFile());
    }

    /** A finish with no file path ends the helper screen without the animation or a counted capture. */
    @Test
    public void finishWithoutFileEndsQuietly() {
        AppSettings.getInstance().setScreenCaptureResult(false);
        ScreenCaptureVariantActivity helper = Robolectric.buildActivity(ScreenCaptureVariantActivity.class,
                new Intent("com.welsaro.screenlock.action.FINISH_SCREEN_CAPTURE")).setup().get();
        // A finish intent without filePath makes the helper end during setup.
        assertTrue(helper.isFinishing());
        // ScreenCaptureCount in the GaTracker prefs staying 0 shows that no capture was counted.
        assertEquals(0, new SettingsPrefs(app, "GaTracker").getInt("ScreenCaptureCount", 0));
    }

    /** Opens the gallery as a finished capture does, on the given file. */
    private MediaBrowserVariantActivity openGallery(String path) {
        // Building the finish activity with a filePath starts the gallery, which is then built
        // from that started intent.
        Robolectric.buildActivity(ScreenCaptureVariantActivity.class,
                new Intent("com.welsaro.screenlock.action.FINISH_SCREEN_CAPTURE").putExtra("filePath", path)).setup();
        return Robolectric.buildActivity(MediaBrowserVariantActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click idles 100 ms and returns the next started activity, or null if nothing was
        // started.
        idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void galleryShowsTheScreenshotAndViewsSharesEditsAndDeletesIt() throws Exception {
        File file = ScreenCaptureRedirectTest.saveScreenshot(app);
        ScreenCaptureRedirectTest.registerImageEditor(app);
        MediaBrowserVariantActivity gallery = openGallery(file.getPath());
        idleUntilShown(gallery);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.button_group).getVisibility());

        assertEquals("com.welsaro.screenlock.action.SCREEN_CAPTURE_SHARE_REDIRECT",
                click(gallery, R.id.share).getAction());
        // Edit goes through the redirect action and names the file by its path extra, not by a
        // content URI.
        Intent edit = click(gallery, R.id.edit);
        assertEquals("com.welsaro.screenlock.action.SCREEN_CAPTURE_EDIT_REDIRECT", edit.getAction());
        assertEquals(file.getPath(), edit.getStringExtra("path"));
        // The click goes to the image's parent, the page container, and it must open the view
        // redirect.
        View page = gallery.findViewById(R.id.gallery_root).findViewById(R.id.image);
        ((View) page.getParent()).performClick();
        assertEquals("com.welsaro.screenlock.action.SCREEN_CAPTURE_VIEW_REDIRECT",
                shadowOf(app).getNextStartedActivity().getAction());

        // The newer look-alike file is added just before Delete, so the delete must pick the
        // screenshot's row by exact path rather than the newest row whose name matches.
        File other = ScreenCaptureRedirectTest.saveNewerFileNamedLike(app, file);
        click(gallery, R.id.delete);
        assertFalse(file.exists());
        assertEquals(0, mediaRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath()));
        assertEquals(1, mediaRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, other.getPath()));
        assertTrue(gallery.isFinishing());
    }

    /** A screenshot deleted from its notification's action is no longer listed by the gallery. */
    @Test
    public void screenshotDeletedFromItsNotificationLeavesTheGallery() throws Exception {
        AppSettings.getInstance().setScreenCaptureResult(false);
        // screenshot() returns the finish intent, and building the activity from it posts the
        // notification.
        Robolectric.buildActivity(ScreenCaptureVariantActivity.class, screenshot()).setup();
        idle(1500);
        Notification shown = shadowOf(notifications).getNotification(R.string.screen_capture_click_to_view);
        File deleted = new File(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("path"));
        // Sending the last action queues the redirect screen, which is then built so the delete
        // actually runs.
        shown.actions[shown.actions.length - 1].actionIntent.send(); // Delete
        Robolectric.buildActivity(ScreenCapturePhotoViewVariantActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertFalse(deleted.exists());

        // Clearing the stored projection intent makes the second screenshot ask for consent again,
        // which screenshot() answers.
        ScreenCaptureHelperActivity.clearProjectionIntent();
        AppSettings.getInstance().setScreenCaptureResult(true);
        MediaBrowserVariantActivity gallery = openGallery(screenshot().getStringExtra("filePath"));
        idleUntilShown(gallery);
        ViewGroup root = gallery.findViewById(R.id.gallery_root);
        // The gallery adds its pager last.
        UltraViewPager pager = (UltraViewPager) root.getChildAt(root.getChildCount() - 1);
        // Only the second screenshot is still listed, so the pager holds one page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    /** Opened on a file the MediaStore has not listed, the gallery acts on the page it then shows. */
    @Test
    public void galleryOnAnUnlistedFileDeletesTheShownPage() throws Exception {
        // The gallery opens on a path that was never written; the real screenshot is saved and
        // indexed only after the gallery is already open.
        MediaBrowserVariantActivity gallery = openGallery(
                AppSettings.getInstance().getScreenCaptureCustomPath() + "/unlisted.png");
        File shown = ScreenCaptureRedirectTest.saveScreenshot(app);
        idleUntilShown(gallery);
        // Delete removes the file on the shown page, not the unlisted path the gallery was opened
        // with.
        click(gallery, R.id.delete);
        assertFalse(shown.exists());
    }

    @Test
    public void recordingRunsFromStartToStopAndOpensItsResult() {
        // A countdown of 0 lets recording start without waiting.
        ScreenRecorderPrefs.getInstance().setCountdown(0);
        // A settings screen is open while the recording runs.
        Robolectric.buildActivity(MainSettingActivity.class).setup();
        ScreenRecorderActivity start = Robolectric.buildActivity(ScreenRecorderActivity.class,
                ScreenRecorderActivity.createIntent(app)).setup().get();
        grantConsent(start);
        ServiceController<ScreenRecorderService> recorder = Robolectric.buildService(ScreenRecorderService.class)
                .withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(1500);
        // The recording notification is read by id 1111; its content intent is sent back to the
        // same service as start id 2, which ends the recording.
        Notification recording = shadowOf(notifications).getNotification(1111);
        recorder.withIntent(shadowOf(recording.contentIntent).getSavedIntent()).startCommand(0, 2);

        // Stopping starts FINISH_RECORD, whose record_config extra holds the output path of the
        // recorded file.
        Intent finish = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welsaro.screenlock.action.FINISH_RECORD", finish.getAction());
        String output = ((ScreenRecorderConfig) finish.getParcelableExtra("record_config")).getOutputPath();
        // A non-empty file and exactly one video MediaStore row show that the recording was
        // written and indexed.
        assertTrue(new File(output).length() > 0);
        assertEquals(1, mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, output));
        // The finish activity built from that intent opens the gallery on the recording.
        Robolectric.buildActivity(ScreenRecorderActivity.class, finish).setup();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaBrowserVariantActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(output, result.getStringExtra("filePath"));
    }

    /** START_RECORD without a config ends with the error result instead of a crash. */
    @Test
    public void recordStartWithoutConfigEndsWithError() {
        // The service is started straight with START_RECORD and no config extra, bypassing the
        // activity and consent.
        Robolectric.buildService(ScreenRecorderService.class).create().withIntent(
                new Intent("com.welsaro.screenrecorder.action.ScreenRecorderService.START_RECORD"))
                .startCommand(0, 1);
        assertEquals("com.welsaro.screenlock.action.FINISH_RECORD_ERROR",
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
