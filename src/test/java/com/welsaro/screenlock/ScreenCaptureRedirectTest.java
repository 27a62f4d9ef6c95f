/*
 * Checks the screenshot notification's actions end to end. Each PendingIntent reaches a redirect
 * activity that finishes at once after it starts the view, share or edit intent, or deletes the
 * file. Static helpers register the MediaStore provider and save folder, write and index a JPEG
 * screenshot, add a newer file with a look-alike name, and register an image editor;
 * ScreenCaptureTest reuses them, and setUpDevice must run before saveScreenshot. redirect sends an
 * intent, checks that it resolves to ScreenCapturePhotoViewVariantActivity, builds that screen,
 * and returns what it started next, or null when it started nothing, as Delete does.
 */
package com.welsaro.screenlock;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welsaro.screenlock.device.MediaIndex;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureRedirectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore, and screenshots saved to Pictures/Screenshots of its storage. */
    static void setUpDevice() {
        // MediaIndex is registered under the authority media, so MediaStore inserts and queries in
        // these tests reach it.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        // The save folder is Pictures/Screenshots under external storage, and saveScreenshot takes
        // its file path from ScreenLockUtils.getScreenshotFilePath.
        AppSettings.getInstance().setScreenCaptureCustomPath(
                new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").getPath());
    }

    /** A saved screenshot, indexed in the MediaStore. */
    static File saveScreenshot(Application app) throws Exception {
        File file = new File(ScreenLockUtils.getScreenshotFilePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 32 by 48 ARGB bitmap compressed as JPEG at quality 90 yields a real, decodable
            // image file.
            Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        // This row is indexed with its path and name only, unlike the newer file below, which also
        // sets DATE_ADDED.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Another file of the user's, listed as newer, whose name holds the screenshot's name. */
    static File saveNewerFileNamedLike(Application app, File screenshot) throws Exception {
        // The file lives in Downloads under a name that ends with the screenshot's name, so any
        // deletion that matched by name alone would hit it too.
        File other = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "copy_of_" + screenshot.getName());
        // mkdirs lets the copy succeed when Downloads does not exist yet; Files.copy throws if the
        // target file already exists.
        other.getParentFile().mkdirs();
        Files.copy(screenshot.toPath(), other.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, other.getPath());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, other.getName());
        // DATE_ADDED is in seconds since the epoch, so the milliseconds are divided by 1000; this
        // marks the copy as the newer row.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return other;
    }

    /** An installed app that edits images. */
    static void registerImageEditor(Application app) {
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.example.editor";
        editor.activityInfo.name = "Editor";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_EDIT).setType("image/*"), editor);
    }

    /** Sends the notification's intent, opens the redirect screen it reaches, and returns what that screen started. */
    private Intent redirect(PendingIntent pending) throws Exception {
        pending.send();
        Intent redirect = shadowOf(app).getNextStartedActivity();
        // Resolving the intent proves that it names the redirect screen before that screen is
        // built from it.
        ActivityInfo target = app.getPackageManager().resolveActivity(redirect, 0).activityInfo;
        assertEquals(ScreenCapturePhotoViewVariantActivity.class.getName(), target.name);
        ScreenCapturePhotoViewVariantActivity screen = Robolectric.buildActivity(
                ScreenCapturePhotoViewVariantActivity.class, redirect).setup().get();
        // The redirect screen does its work during creation and is already finishing once setup
        // returns.
        assertTrue(screen.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void screenshotNotificationViewsSharesEditsAndDeletesThroughTheRedirect() throws Exception {
        setUpDevice();
        File file = saveScreenshot(app);
        registerImageEditor(app);
        ScreenLockUtils.showScreenshotNotification(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                file.getPath());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is looked up by the id R.string.screen_capture_click_to_view.
        Notification notification = shadowOf(manager).getNotification(R.string.screen_capture_click_to_view);
        // There are three actions, used below in order: share, edit and delete.
        assertEquals(3, notification.actions.length);

        Intent view = redirect(notification.contentIntent);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        Uri shared = view.getData();
        // The image is handed out as a URI under the app's file provider authority, not as a raw
        // file path.
        assertEquals("com.welsaro.screenlockpaid.file.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(file.getName()));
        // Viewing dismisses the notification; its action intents are still sent below through the
        // Notification object this test keeps.
        assertNull(shadowOf(manager).getNotification(R.string.screen_capture_click_to_view));

        Intent share = redirect(notification.actions[0].actionIntent);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent edit = redirect(notification.actions[1].actionIntent);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(shared, edit.getData());

        // Delete starts nothing, so redirect returns null; both the file and its only MediaStore
        // row must be gone.
        assertNull(redirect(notification.actions[2].actionIntent));
        assertFalse(file.exists());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void deleteLeavesTheUsersFileWhoseNameHoldsTheScreenshots() throws Exception {
        setUpDevice();
        File file = saveScreenshot(app);
        File other = saveNewerFileNamedLike(app, file);
        ScreenLockUtils.showScreenshotNotification(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                file.getPath());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.string.screen_capture_click_to_view);

        // Delete is taken as the last action, so the test does not depend on how many actions come
        // before it.
        assertNull(redirect(notification.actions[notification.actions.length - 1].actionIntent)); // Delete
        assertFalse(file.exists());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + " = ?", new String[]{other.getPath()}, null)) {
            // The newer file, whose name contains the screenshot's name, keeps its row, which
            // shows that the delete matched the exact path.
            assertEquals(1, rows.getCount());
        }
    }
}
