/*
 * Acts as a trampoline between a screen capture or recording and the app that views, edits, shares
 * or deletes it. The static start methods launch it through a custom action with the media path
 * and a video flag, and onCreate reads these and finishes if the action or path is missing.
 * performAction cancels the two capture notifications and dispatches on the action. On Android Q
 * and later, deletion looks up the MediaStore row by file name. getScreenName turns the same
 * action and the video flag into an analytics name.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("Registered")
public class ScreenCaptureRedirectActivity extends BaseActivity {

    private static final String TAG = ScreenCaptureRedirectActivity.class.getSimpleName();
    private View mainGroup;

    /**
     * Request code passed with the system delete-confirmation request on Android R and later.
     */
    private static final int DELETE_REQUEST_CODE = 1000;

    /**
     * A null context is ignored. NEW_TASK lets a non-activity context start the activity, and
     * CLEAR_TOP reuses an existing instance. overridePendingTransition(0, 0) removes the
     * transition animation when the caller is an activity.
     */
    public static void startViewRedirect(Context context, final String path,
                                           final boolean bVideo) {
        if (context == null) return;
        final Intent intent = new Intent();
        intent.setAction("com.welsaro.screenlock.action.SCREEN_CAPTURE_VIEW_REDIRECT");
        intent.putExtra("path", path);
        intent.putExtra("video", bVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Same as startViewRedirect except for the action, which performAction routes to launchEditor.
     */
    public static void startEditRedirect(Context context, final String path,
                                         final boolean bVideo) {
        if (context == null) return;
        final Intent intent = new Intent();
        intent.setAction("com.welsaro.screenlock.action.SCREEN_CAPTURE_EDIT_REDIRECT");
        intent.putExtra("path", path);
        intent.putExtra("video", bVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Same pattern again, routed to shareMedia.
     */
    public static void startShareRedirect(Context context, final String path,
                                         final boolean bVideo) {
        if (context == null) return;
        final Intent intent = new Intent();
        intent.setAction("com.welsaro.screenlock.action.SCREEN_CAPTURE_SHARE_REDIRECT");
        intent.putExtra("path", path);
        intent.putExtra("video", bVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Filled from the launching intent in onCreate. action starts as "", so getScreenName returns
     * "" until onCreate has run.
     */
    private String mediaPath;
    private String action = "";
    private boolean isVideo;

    @Override
    protected String getScreenName() {
        // Matching ignores case. For example, the view action with isVideo true gives
        // "Screen_Record_View".
        if ("com.welsaro.screenlock.action.SCREEN_CAPTURE_VIEW_REDIRECT".equalsIgnoreCase(action)) {
            return isVideo ? "Screen_Record_View" : "Screen_Capture_View";
        } else if ("com.welsaro.screenlock.action.SCREEN_CAPTURE_EDIT_REDIRECT".equalsIgnoreCase(action)) {
            return isVideo ? "Screen_Record_Edit" : "Screen_Capture_Edit";
        } else if ("com.welsaro.screenlock.action.SCREEN_CAPTURE_SHARE_REDIRECT".equalsIgnoreCase(action)) {
            return isVideo ? "Screen_Record_Share" : "Screen_Capture_Share";
        } else if ("com.welsaro.screenlock.action.SCREEN_CAPTURE_DELETE_REDIRECT".equalsIgnoreCase(action)) {
            return isVideo ? "Screen_Record_Delete" : "Screen_Capture_Delete";
        }

        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_capture_redirect);
        mainGroup = findViewById(R.id.main_group);

        Intent intent = getIntent();
        if (intent != null) {
            mediaPath = intent.getStringExtra("path");
            // getAction may return null; TextUtils.isEmpty below treats null as empty.
            action = intent.getAction();
            isVideo = intent.getBooleanExtra("video", false);
        }

        if (TextUtils.isEmpty(action)) {
            Logger.logDebug(TAG, "onCreate action is empty");
            finish();
            return;
        }

        // An empty path also finishes the activity; no return is needed because this is the last
        // step.
        if (TextUtils.isEmpty(mediaPath)) {
            Logger.logDebug(TAG, "onCreate path is empty");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set to true once an action has passed the empty-action check, and set again by the
     * individual launch methods.
     */
    protected boolean actionLaunched;
    protected void performAction() {
        if (TextUtils.isEmpty(action)) {
            Logger.logDebug(TAG, "performAction action is empty");
            finish();
            return;
        }
        actionLaunched = true;

        // Without a NotificationManager the method returns before dispatching, so no action runs.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;
        // Cancels the notifications whose ids are these string resource ids, since the user has
        // now acted on the capture.
        mNotificationManager.cancel(R.string.screen_capture_click_to_view);
        mNotificationManager.cancel(R.string.click_to_see_recording);

        // An action that matches none of the four strings does nothing here.
        if (action.equalsIgnoreCase("com.welsaro.screenlock.action.SCREEN_CAPTURE_VIEW_REDIRECT")) {
            launchViewer();
        } else if (action.equalsIgnoreCase("com.welsaro.screenlock.action.SCREEN_CAPTURE_EDIT_REDIRECT")) {
            launchEditor();
        } else if (action.equalsIgnoreCase("com.welsaro.screenlock.action.SCREEN_CAPTURE_SHARE_REDIRECT")) {
            shareMedia();
        } else if (action.equalsIgnoreCase("com.welsaro.screenlock.action.SCREEN_CAPTURE_DELETE_REDIRECT")) {
            deleteMedia();
        }
    }

    private void launchViewer() {
        if (TextUtils.isEmpty(mediaPath)) {
            Logger.logDebug(TAG, "launchPhotoViewer path is empty");
            return;
        }
        actionLaunched = true;
        Intent intent = null;
        // For video, the helper builds the intent and may return null, which leads to the
        // install-picker dialog.
        if (isVideo) {
            intent = VendorSettingsHelper.getVideoOpenIntent(this, "com.welsaro.screenlockpaid.file.provider", mediaPath);
        } else {
            File file = new File(mediaPath);
            intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri = FileProvider.getUriForFile(this, "com.welsaro.screenlockpaid.file.provider", file);
                intent.setDataAndType(uri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "image/*");
            }

        }

        if (intent == null) {
            ScreenLockUtils.showInstallPhotoPickerDialog(this);
        } else {
            // If no app can handle the intent, startActivity throws and the install-picker dialog
            // is shown instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception exc) {
                ScreenLockUtils.showInstallPhotoPickerDialog(this);
            }
        }
    }

    private void launchEditor() {
        if (TextUtils.isEmpty(mediaPath)) {
            Logger.logDebug(TAG, "launchPhotoViewer path is empty");
            return;
        }
        actionLaunched = true;
        Intent intent = null;
        if (isVideo) {
            intent = ScreenLockUtils.getVideoEditIntent(mediaPath);
        } else {
            intent = ScreenLockUtils.getPhotoEditIntent(mediaPath);
        }
        // addFlags sits inside the try, so a null edit intent also ends in the install-picker
        // dialog.
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception exc) {
            ScreenLockUtils.showInstallPhotoPickerDialog(this);
        }
    }

    private void shareMedia() {
        actionLaunched = true;
        File file = new File(mediaPath);

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        if (isVideo) {
            intent.setType("video/mp4");
        } else {
            intent.setType("image/*");
        }

        Uri uri = null;
        // Same FileProvider rule as launchViewer: content URI and read grant on API 24 and up,
        // file URI below.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "com.welsaro.screenlockpaid.file.provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns at once for an empty path.
     */
    private void deleteMedia() {
        if (TextUtils.isEmpty(mediaPath)) return;
        // Every failure in the deletion is logged and not rethrown.
        try {
            int inx = 0;
            String displayName = mediaPath;
            // Display name is the text after the last slash, for example "/sdcard/Pictures/a.png"
            // gives 16 and then "a.png". A path whose only slash is at index 0 is kept whole.
            if ((inx = mediaPath.lastIndexOf("/")) > 0) {
                displayName = mediaPath.substring(inx+1);
            }

            // On Q and later the file is found through MediaStore by display name, newest first,
            // so when several files share a name the most recently added one is taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri photoUri = null;
                if (isVideo) {
                    String[] selectedColumns = {MediaStore.Video.VideoColumns._ID};
                    String selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
                    String[] selectionArgs = {displayName};
                    String sortOrder = MediaStore.Video.VideoColumns.DATE_ADDED + " DESC";
                    Cursor cursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            selectedColumns, selection, selectionArgs, sortOrder);
                    if (cursor != null && !cursor.isClosed()) {
                        int imageColumnId = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                        // On a new cursor moveToNext moves to the first row; with no match
                        // photoUri stays null and nothing is deleted.
                        if (cursor.moveToNext()) {
                            int idValue = cursor.getInt(imageColumnId);
                            photoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(idValue));
                        }
                        cursor.close();
                    }
                } else {
                    String[] selectedColumns = {MediaStore.Images.ImageColumns._ID};
                    String selection = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
                    String[] selectionArgs = {displayName};
                    String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
                    Cursor cursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selectedColumns, selection, selectionArgs, sortOrder);
                    if (cursor != null && !cursor.isClosed()) {
                        int imageColumnId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        if (cursor.moveToNext()) {
                            int idValue = cursor.getInt(imageColumnId);
                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(idValue));
                        }
                        cursor.close();
                    }
                }
                if (photoUri != null) {
                    // On R and later a file the app can write is deleted through the resolver, and
                    // any file left on disk is then removed directly. Otherwise the system asks
                    // the user to confirm through createDeleteRequest.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        File photoFile = new File(mediaPath);
                        if (photoFile.canWrite()) {
                            getContentResolver().delete(photoUri, null, null);
                            photoFile = new File(mediaPath);
                            if (photoFile.exists()) {
                                if (!photoFile.delete()) {
                                    Logger.logDebug(TAG, "performDelete fail to force delete file");
                                }
                            }
                        } else {
                            // Without write access the user has to confirm the deletion
                            ArrayList<Uri> uriList = new ArrayList<Uri>();
                            uriList.add(photoUri);
                            PendingIntent pendingIntent = MediaStore.createDeleteRequest
                                    (getContentResolver(), uriList);
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    DELETE_REQUEST_CODE, null, 0, 0, 0);
                        }
                    } else {
                        // On Q itself the MediaStore row is deleted directly, and then the file if
                        // it is still present.
                        getContentResolver().delete(photoUri, null, null);
                        File photoFile = new File(mediaPath);
                        if (photoFile.exists()) {
                            if (!photoFile.delete()) {
                                Logger.logDebug(TAG, "performDelete fail to force delete file");
                            }
                        }
                    }
                }
            } else {
                // Before Q the file is deleted directly and a media-scanner broadcast is sent for
                // its path, so galleries drop the entry.
                File file = new File(mediaPath);
                if (file.exists()) {
                    if (!file.delete()) {
                        Logger.logDebug(TAG, "performDelete fail to delete file");
                    }
                }
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                sendBroadcast(intent);
            }
        } catch (Exception exc) {
            Logger.logDebug(TAG,  "performDelete error " + exc.getMessage());
        }
    }
}
