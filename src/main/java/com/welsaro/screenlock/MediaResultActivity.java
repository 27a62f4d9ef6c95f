/*
 * Shows the screenshots or screen recordings of one folder as a horizontal gallery after a
 * capture, with edit, share, delete and settings actions. onCreate sizes the views from the real
 * screen size and starts LoadMediaTask, which queries MediaStore off the main thread. The enter
 * animation waits until three flags are all true: layoutReady from the preview's first layout,
 * imageLoaded from the Glide load of the captured file, and listReady once the list holds that
 * file, after a MediaStore change, or after a five-second timeout. It then scales the single
 * preview image down into its frame and builds the pager in showItems, and creating page 0 fades
 * the preview out. A delete scrolls to a neighbouring page, removes the file through MediaStore or
 * the file system, and rebuilds the pager from the shortened list.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.welsaro.base.AndroidUtils;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderConfig;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;
import com.tmall.ultraviewpager.UltraViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * All gallery state lives in instance fields; the nested task, handler and adapter reach the
 * activity through weak references, so they do nothing once it has been collected.
 */
@SuppressLint("Registered")
public class MediaResultActivity extends BaseActivity {

    /**
     * One gallery entry: path is the MediaStore DATA path, uri is a file Uri set only for videos
     * so the adapter loads a frame, and duration is formatted text set only when the video length
     * could be read.
     */
    public static class MediaItem {
        String path;
        Uri uri;
        String duration;
    }

    /**
     * Callbacks from pager pages to the activity; the adapter calls onItemShown for each page it
     * creates and onItemClick when a page is tapped.
     */
    public interface ItemListener {
        void onItemShown(int currentPos);

        void onItemClick(int position);
    }

    private static final String TAG = MediaResultActivity.class.getSimpleName();

    /**
     * Set by the first playEnterAnimation call, so repeated delayed posts from
     * scheduleEnterAnimation run it at most once.
     */
    private boolean enterAnimationStarted = false;
    /**
     * layoutReady, imageLoaded and listReady are set from different callbacks; whichever of them
     * sets the last one calls scheduleEnterAnimation.
     */
    private boolean layoutReady = false;
    private boolean imageLoaded = false;
    /**
     * Makes loadScreenshot a one-time request; later calls from the task or the timeout return at
     * once.
     */
    private boolean loadRequested = false;
    private boolean listReady = false;
    /**
     * Read from the intent's "launched" extra; when true, the enter scale and fade get zero
     * durations.
     */
    private boolean wasLaunched = false;
    /**
     * Index of the page in view, kept in step with currentPath by showItems and the page change
     * listener.
     */
    private int currentIndex = -1;
    /**
     * Blocks a second delete click until finishDelete or the single-item branch clears it.
     */
    private boolean deleteInProgress = false;
    private boolean isVideo = false;

    /**
     * Real screen size in pixels in the current orientation; portraitWidth and portraitHeight hold
     * the same two values as short side, then long side.
     */
    private float screenWidth;
    private float screenHeight;
    private float portraitWidth;
    private float portraitHeight;
    /**
     * Size of one gallery page; displayWidth / screenWidth is the page fraction given to
     * setMultiScreen, and its inverse is the preview's starting scale.
     */
    private float displayWidth;
    private float displayHeight;

    private ImageView screenshotView;
    private View focusBorder;
    private View playButton;
    private View buttonGroup;
    private View editButton;
    private View shareButton;
    private View deleteButton;
    private ScreenshotPagerAdapter pagerAdapter;
    private UltraViewPager pager;
    private ArrayList<MediaItem> items;
    private ContentObserver contentObserver;
    private ResultHandler resultHandler;
    private String folderPath;
    /**
     * firstFilePath is the file from the intent and never changes; currentPath follows the page in
     * view and is what edit, share and delete act on.
     */
    private String firstFilePath;
    private String currentPath;
    /**
     * Set when the MediaStore observer fires, so the next LoadMediaTask result is taken even if
     * firstFilePath is not in it.
     */
    private boolean needsReload;

    /**
     * Runs on the preview's first global layout and removes itself, so later layouts do not re-run
     * the readiness check.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            screenshotView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutReady = true;
            if (imageLoaded && listReady) {
                scheduleEnterAnimation();
            }
        }
    };

    private final ItemListener pageListener = new ItemListener() {

        private void scrollToPage(int pos) {
            pager.setCurrentItem(pos, true);
        }

        @Override
        public void onItemShown(int pos) {
            // Only creating page 0 fades the preview overlay out; once the overlay is INVISIBLE,
            // later pager rebuilds skip this.
            if (pos == 0 && screenshotView.getVisibility() != View.INVISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(ScreenLockUtils.getAppContext(), android.R.anim.fade_out);
                anim.setFillBefore(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the fade, the frame border and, for videos, the play button take
                        // the overlay's place.
                        screenshotView.setVisibility(View.INVISIBLE);
                        focusBorder.setVisibility(View.VISIBLE);
                        if (isVideo) {
                            playButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                screenshotView.startAnimation(anim);
            }
        }

        @Override
        public void onItemClick(int pos) {
            // Tapping the page in view opens it; tapping a neighbour that shows at the side
            // scrolls to it instead.
            if (currentIndex == pos) {
                ScreenCaptureRedirectActivity.startViewRedirect(MediaResultActivity.this, items.get(pos).path, isVideo);
            } else {
                // The scroll is posted so it runs after the current click dispatch has returned.
                new Handler().post(() -> scrollToPage(pos));
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

        // Runs on every scroll state change, not only at idle, so currentPath and currentIndex
        // follow the pager's current item while it moves. While dragging or settling, the buttons,
        // border and play button are hidden at once; at idle they fade in again.
        @Override
        public void onPageScrollStateChanged(int state) {
            currentPath = items.get(pager.getCurrentItem()).path;
            currentIndex = pager.getCurrentItem();
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                buttonGroup.clearAnimation();
                buttonGroup.setVisibility(View.INVISIBLE);
                focusBorder.clearAnimation();
                focusBorder.setVisibility(View.INVISIBLE);
                if (isVideo) {
                    playButton.clearAnimation();
                    playButton.setVisibility(View.INVISIBLE);
                }
            } else {
                fadeInView(buttonGroup);
                fadeInView(focusBorder);
                if (isVideo) {
                    fadeInView(playButton);
                }
            }
        }
    };

    /**
     * Builds a fresh pager and adapter on each call, removing the old pager first, so list changes
     * are shown by rebuilding rather than by notifying the adapter. The starting page comes from
     * currentPath when it is set, otherwise from pos.
     */
    private void showItems(ArrayList<MediaItem> mediaItems, final int pos) {
        items = mediaItems;
        final ViewGroup galleryRoot = findViewById(R.id.gallery_root);
        if (pager != null) {
            if (pagerAdapter != null) {
                pager.setAdapter(null);
                pagerAdapter = null;
            }
            galleryRoot.removeView(pager);
            pager = null;
        }
        pagerAdapter = new ScreenshotPagerAdapter(MediaResultActivity.this, mediaItems);
        pager = new UltraViewPager(MediaResultActivity.this);
        galleryRoot.addView(pager);
        pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        try {
            // Each page takes displayWidth / screenWidth of the pager's width, e.g. 802 / 1080 ≈
            // 0.74, so the neighbouring pages show at the sides. If the library rejects the ratio,
            // all sizes are logged and the exception is thrown on.
            pager.setMultiScreen(displayWidth / screenWidth);
        } catch (IllegalArgumentException e) {
            Analytics.logException("setMultiScreen " + displayWidth + "_" + screenWidth, e);
            Logger.logDebug(TAG, "setMultiScreen " + "mDisplayW: " + displayWidth);
            Logger.logDebug(TAG, "setMultiScreen " + "mDisplayH: " + displayHeight);
            Logger.logDebug(TAG, "setMultiScreen " + "mScreenPortraitW: " + portraitWidth);
            Logger.logDebug(TAG, "setMultiScreen " + "mScreenPortraitH: " + portraitHeight);
            Logger.logDebug(TAG, "setMultiScreen " + "mScreenW: " + screenWidth);
            Logger.logDebug(TAG, "setMultiScreen " + "mScreenH: " + screenHeight);
            throw e;
        }

        pager.setPageTransformer(false, new com.tmall.ultraviewpager.transformer.UltraScaleTransformer());
        // The pager's height is capped at the page height computed in onCreate.
        pager.setMaxHeight((int) displayHeight);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
        // With a currentPath, the page is found by case-insensitive path match; if none matches,
        // the first page is taken. Without one, pos is clamped to the list: size 3
        // with pos 5 gives 2, and pos -1 gives 0.
        if (!TextUtils.isEmpty(currentPath)) {
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                if (currentPath.equalsIgnoreCase(items.get(i).path)) {
                    currentIndex = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                currentIndex = 0;
                currentPath = items.get(0).path;
            }
        } else {
            final int size = items.size();
            int p = pos;
            if (size <= 1) {
                p = 0;
            } else if (p > size - 1) {
                p = size - 1;
            }
            if (p < 0) {
                p = 0;
            }
            currentPath = items.get(p).path;
            currentIndex = p;
        }
        pager.setCurrentItem(currentIndex);
    }

    /**
     * Drops the entry for a file already deleted through the system confirmation and rebuilds the
     * pager at pos, clamped to the new last index; an emptied list closes the screen. Only the
     * first case-insensitive path match is removed.
     */
    private void removeItem(final String filePath, final int pos) {
        if (!TextUtils.isEmpty(filePath)) {
            for (int i = 0; i < items.size(); i++) {
                if (filePath.equalsIgnoreCase(items.get(i).path)) {
                    items.remove(i);
                    break;
                }
            }
        }
        if (items.size() <= 0) {
            finish();
            return;
        }
        if (pos > items.size() - 1) {
            showItems(items, items.size() - 1);
        } else {
            showItems(items, pos);
        }
        // Brings back the controls that onPageScrollStateChanged hid during the scroll to the
        // neighbouring page.
        fadeInView(buttonGroup);
        fadeInView(focusBorder);
        if (isVideo) {
            fadeInView(playButton);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Opens the recorder settings for videos and the capture settings for screenshots.
     */
    private void onSettingsClick(View view) {
        if (isVideo) {
            com.welsaro.screenlock.screenrecorder.BaseActivity.start(MediaResultActivity.this);
        } else {
            AdvancedScreenCaptureSettingActivity.launch(MediaResultActivity.this);
        }
    }

    /**
     * Both edit handlers start the same redirect for the file in view; isVideo tells it which kind
     * of file that is.
     */
    private void onVideoEditClick(View view) {
        ScreenCaptureRedirectActivity.startEditRedirect(MediaResultActivity.this, currentPath, isVideo);
    }

    private void onImageEditClick(View view) {
        ScreenCaptureRedirectActivity.startEditRedirect(MediaResultActivity.this, currentPath, isVideo);
    }

    private void onShareClick(View view) {
        ScreenCaptureRedirectActivity.startShareRedirect(MediaResultActivity.this, currentPath, isVideo);
    }

    /**
     * Second step of an in-app delete, run 50 ms after onDeleteClick started the scroll: deletes
     * the file, removes its entry and rebuilds the pager as removeItem does, then releases
     * deleteInProgress.
     */
    private void finishDelete(final String filePath, final int pos) {
        performDelete(filePath);
        if (!TextUtils.isEmpty(filePath)) {
            for (int i = 0; i < items.size(); i++) {
                if (filePath.equalsIgnoreCase(items.get(i).path)) {
                    items.remove(i);
                    break;
                }
            }
        }
        if (items.size() <= 0) {
            finish();
            return;
        }
        if (pos > items.size() - 1) {
            showItems(items, items.size() - 1);
        } else {
            showItems(items, pos);
        }
        fadeInView(buttonGroup);
        fadeInView(focusBorder);
        if (isVideo) {
            fadeInView(playButton);
        }
        deleteInProgress = false;
    }

    private void onDeleteClick(View view) {
        if (items == null) {
            return;
        }
        // On Android 11 and later, a file this app cannot write goes straight to performDelete,
        // which asks the system to confirm; the list is updated later in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final File file = new File(currentPath);
            if (!(file.canWrite())) {
                performDelete(currentPath);
                return;
            }
        }
        if (deleteInProgress) {
            return;
        } else {
            deleteInProgress = true;
        }
        final String deletePath = currentPath;
        final int size = items.size();
        // With one item there is no page to move to, so the file is deleted and the screen closes.
        if (size == 1) {
            performDelete(deletePath);
            finish();
            deleteInProgress = false;
            return;
        }
        // Cleared so showItems picks the page by position; the page change listener can set it
        // again from the pager while the scroll runs.
        currentPath = null;
        final int deletePos = currentIndex;
        // Next page: 5 items at index 1 gives 2; the last of 5 items (index 4) gives 3; 2 items at
        // index 1 gives 0.
        int nextPos = deletePos + 1;
        final int pageCount = items.size();
        if (nextPos >= pageCount - 1) {
            if (pageCount == 2) {
                nextPos = 0;
            } else {
                nextPos = pageCount - 2;
            }
        }
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(nextPos, true);
        // deletePath and deletePos were captured before the scroll because currentPath and
        // currentIndex change as the pager moves; the removal runs 50 ms after the scroll starts.
        new Handler().postDelayed(() -> finishDelete(deletePath, deletePos), 50);
    }

    /**
     * Starts MediaBrowserVariantActivity in a new task, clearing activities above it, with the
     * extras onCreate reads: launched false and video false. When the floating shortcut is
     * enabled, its service is told the capture finished first.
     */
    public static void openImage(Context context, String folderPath, String filePath) {
        if (context == null) {
            return;
        }
        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.isFloatingShortcutEnabled()) {
            FloatingShortcutService.sendFinishScreenCapture(context);
        }
        final Intent i = new Intent(context, MediaBrowserVariantActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("filePath", filePath);
        i.putExtra("folderPath", folderPath);
        i.putExtra("launched", false);
        i.putExtra("video", false);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        // The fade-out applies only when the caller is an Activity; other contexts keep the
        // default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Same as openImage, but with video true and the screen-record finish message sent to the
     * floating shortcut service.
     */
    public static void openVideo(Context context, String folderPath, String filePath) {
        if (context == null) {
            return;
        }
        final AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.isFloatingShortcutEnabled()) {
            FloatingShortcutService.sendFinishScreenRecord(context);
        }
        final Intent i = new Intent(context, MediaBrowserVariantActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("filePath", filePath);
        i.putExtra("folderPath", folderPath);
        i.putExtra("launched", false);
        i.putExtra("video", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    /**
     * Loads the file at currentPath into the full-size preview; both the result and the flags
     * decide when the enter animation may start.
     */
    private void loadScreenshot() {
        if (loadRequested) {
            return;
        }
        loadRequested = true;
        if (TextUtils.isEmpty(currentPath)) {
            // With no file to show, the preview counts as loaded, so the enter animation is not
            // held back by it.
            imageLoaded = true;
            if (layoutReady && listReady) {
                scheduleEnterAnimation();
            }
            return;
        }
        // When isDestroyedFlag reports true, no load starts and imageLoaded stays false.
        if (isDestroyedFlag()) {
            return;
        }
        Glide.with(MediaResultActivity.this)
                .load(currentPath)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        // Failure and success both mark the preview loaded, so an unreadable file
                        // does not block the gallery; returning false leaves Glide's normal
                        // handling of the target in place.
                        imageLoaded = true;
                        if (layoutReady && listReady) {
                            scheduleEnterAnimation();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target,
                                                   final DataSource dataSource, final boolean isFirstResource) {
                        imageLoaded = true;
                        if (layoutReady && listReady) {
                            scheduleEnterAnimation();
                        }
                        return false;
                    }
                }).into(screenshotView);
    }

    /**
     * Removes the file at fp by one of three routes chosen by Android version and write access.
     * Empty paths do nothing, and any exception is logged and not passed to the caller.
     */
    private void performDelete(final String fp) {
        if (TextUtils.isEmpty(fp)) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uriToDelete = null;
                // Looks up the MediaStore row whose DATA equals the path and builds its content
                // Uri from the first row of the newest-first result. If no row matches,
                // uriToDelete stays null and nothing is deleted on Android 10 and later.
                if (isVideo) {
                    final String[] columnsToReturn = {MediaStore.Video.Media._ID};
                    final String select = MediaStore.Video.Media.DATA + " = ?";
                    // The full path must match exactly, so only the row for this file is used.
                    final String[] selectArgs = {fp};
                    final Cursor tmpCursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsToReturn,
                            select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if (tmpCursor != null && !tmpCursor.isClosed()) {
                        final int id = tmpCursor.getColumnIndex(MediaStore.Video.Media._ID);
                        if (tmpCursor.moveToNext()) {
                            final int fileId = tmpCursor.getInt(id);
                            final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            uriToDelete = Uri.withAppendedPath(contentUri, String.valueOf(fileId));
                        }
                        tmpCursor.close();
                    }

                } else {
                    final String[] columnsToReturn = {MediaStore.Images.Media._ID};
                    final String select = MediaStore.Images.Media.DATA + " = ?";
                    final String[] selectArgs = {fp};
                    final Cursor tmpCursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsToReturn,
                            select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    if (tmpCursor != null && !tmpCursor.isClosed()) {
                        final int id = tmpCursor.getColumnIndex(MediaStore.Images.Media._ID);
                        if (tmpCursor.moveToNext()) {
                            final int fileId = tmpCursor.getInt(id);
                            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            uriToDelete = Uri.withAppendedPath(contentUri, String.valueOf(fileId));
                        }
                        tmpCursor.close();
                    }
                }
                if (uriToDelete != null) {
                    // On Android 11 and later, a writable file is deleted through MediaStore and
                    // then directly if it still exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        final File file = new File(fp);
                        final boolean canWrite = file.canWrite();
                        if (canWrite) {
                            getContentResolver().delete(uriToDelete, null, null);
                            final File f = new File(fp);
                            if (f.exists()) {
                                final boolean deleted = f.delete();
                                if (!deleted) {
                                    Logger.logDebug(TAG, "performDelete fail to force delete file");
                                }
                            }
                        } else {
                            // Otherwise the system delete confirmation is launched with request
                            // code 1000, and onActivityResult handles the user's answer.
                            List<Uri> uris = new ArrayList<>();
                            uris.add(uriToDelete);
                            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris);
                            startIntentSenderForResult(pi.getIntentSender(), 1000,
                                    null, 0, 0, 0);
                        }
                    } else {
                        // On Android 10 the MediaStore row is deleted, then the file itself if it
                        // is still there.
                        getContentResolver().delete(uriToDelete, null, null);
                        final File f = new File(fp);
                        if (f.exists()) {
                            final boolean deleted = f.delete();
                            if (!deleted) {
                                Logger.logDebug(TAG, "performDelete fail to force delete file");
                            }
                        }
                    }
                }
            } else {
                // Before Android 10 the file is deleted directly and a scan broadcast for its path
                // lets MediaStore update its entry.
                final File file = new File(fp);
                if (file.exists()) {
                    final boolean deleted = file.delete();
                    if (!deleted) {
                        Logger.logDebug(TAG, "performDelete fail to delete file");
                    }
                }
                final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(file));
                sendBroadcast(scanIntent);
            }
        } catch (final Exception e) {
            Logger.logDebug(TAG, "performDelete error " + e.getMessage());
        }
    }

    /**
     * Waits for MediaStore to report the new capture: the five-second timeout starts first, then
     * an observer watches the image or video table. The first change stops both and reloads the
     * list with needsReload set, so that result is accepted whether or not it holds firstFilePath.
     */
    private void registerObserver() {
        scheduleTimeout();
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri, int flags) {
                unregisterObserver();
                needsReload = true;
                new LoadMediaTask(MediaResultActivity.this, folderPath).execute();
            }
        };
        if (isVideo) {
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        } else {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
    }

    /**
     * Keeps at most one timeout (message 0) pending: any earlier one is removed before a new 5000
     * ms one is posted. The handler is created on first use, on the main looper.
     */
    private void scheduleTimeout() {
        if (resultHandler == null) {
            resultHandler = new ResultHandler(Looper.getMainLooper(), this);
        }
        resultHandler.removeMessages(0);
        resultHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Also cancels the pending timeout; an exception from unregistering is ignored and the
     * observer reference is dropped either way.
     */
    private void unregisterObserver() {
        cancelTimeout();
        if (contentObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(contentObserver);
            } catch (Exception e) {
            }
            contentObserver = null;
        }
    }

    private void cancelTimeout() {
        if (resultHandler == null) {
            return;
        }
        resultHandler.removeMessages(0);
    }

    /**
     * Timeout on the main looper: after five seconds without a MediaStore change it treats the
     * list as ready with whatever items holds, then either schedules the enter animation or starts
     * the preview load, which schedules it in turn.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<MediaResultActivity> activityRef;

        ResultHandler(final Looper mainLooper, final MediaResultActivity activity) {
            super(mainLooper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what != 0) {
                return;
            }
            final MediaResultActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // listReady is set even when items is null or lacks firstFilePath; the end of the
            // enter animation then closes the screen if items is null or empty.
            activity.listReady = true;
            if (activity.imageLoaded && activity.layoutReady) {
                activity.scheduleEnterAnimation();
            } else if (!activity.imageLoaded) {
                activity.loadScreenshot();
            }
        }
    }

    /**
     * Returns one of four analytics screen names chosen by orientation and media type.
     */
    @Override
    protected String getScreenName() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isVideo) {
                return "Screen_Record_Result_L";
            }
            return "Screen_Capture_Result_L";
        }
        if (isVideo) {
            return "Screen_Record_Result";
        }
        return "Screen_Capture_Result";
    }

    /**
     * Fades a view in over 250 ms, only when it is not already VISIBLE; null views are ignored.
     */
    public void fadeInView(View v) {
        if (v == null) {
            return;
        }
        if (v.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(MediaResultActivity.this, android.R.anim.fade_in);
            anim.setDuration(250);
            anim.setFillBefore(true);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(anim);
        }
    }

    /**
     * Scales the preview from screen width down to page size about its centre while fading it in,
     * then replaces it with the pager. The button group fades in after the scale.
     */
    protected void playEnterAnimation() {
        if (enterAnimationStarted) {
            return;
        }
        enterAnimationStarted = true;
        showProgress(false);

        // Scale down to match the screen size.
        final float scaleX = screenWidth / displayWidth;
        int scaleTime = 200;

        int alphaTime = 25;

        // A recreated activity reads launched true, so the scale and fade finish at once.
        if (wasLaunched) {
            scaleTime = 0;
            alphaTime = 0;
        }

        final AnimationSet set = new AnimationSet(false);
        Animation anim = new ScaleAnimation(scaleX, 1.0f, scaleX, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(scaleTime);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        set.addAnimation(anim);

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(alphaTime);
        set.addAnimation(alpha);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the preview reaches page size the pager is built from items; with no items
                // the screen closes.
                if (items != null && items.size() > 0) {
                    showItems(items, 0);
                } else {
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        screenshotView.setVisibility(View.VISIBLE);
        screenshotView.startAnimation(set);

        // The button group becomes visible when its 300 ms fade starts, which is delayed by the
        // scale duration.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setStartOffset(scaleTime);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                buttonGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        buttonGroup.startAnimation(alphaAnimation);
    }

    /**
     * The 50 ms post lets the callback that set the last flag return first; playEnterAnimation's
     * own flag drops any repeat.
     */
    protected void scheduleEnterAnimation() {
        new Handler().postDelayed(this::playEnterAnimation, 50);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                final String deletePath = currentPath;
                final int size = items.size();
                if (size <= 1) {
                    finish();
                    return;
                }
                final int deletePos = currentIndex;
                int nextPos = deletePos + 1;
                final int pageCount = items.size();
                if (nextPos >= pageCount - 1) {
                    if (pageCount == 2) {
                        nextPos = 0;
                    } else {
                        nextPos = pageCount - 2;
                    }
                }
                if (pager == null) {
                    return;
                }
                pager.setCurrentItem(nextPos, true);
                new Handler().postDelayed(() -> removeItem(deletePath, deletePos), 50);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent i = getIntent();
        if (i != null) {
            currentPath = i.getStringExtra("filePath");
            firstFilePath = currentPath;
            folderPath = i.getStringExtra("folderPath");
            final boolean video = i.getBooleanExtra("video", false);
            isVideo = video;
            wasLaunched = i.getBooleanExtra("launched", false);
        }
        setContentView(R.layout.activity_screen_capture_result);
        if (TextUtils.isEmpty(folderPath)) {
            finish();
            return;
        }
        // Marks the activity's own intent, so when this activity is created again from it,
        // wasLaunched is true and the enter animation runs with zero durations.
        i.putExtra("launched", true);
        final Point screenRealSize = AndroidUtils.getScreenSize(MediaResultActivity.this, true);
        screenWidth = screenRealSize.x;
        screenHeight = screenRealSize.y;
        // portraitWidth and portraitHeight get the short and long sides whatever the current
        // orientation.
        if (screenWidth > screenHeight) {
            portraitWidth = screenHeight;
            portraitHeight = screenWidth;
        } else {
            portraitWidth = screenWidth;
            portraitHeight = screenHeight;
        }

        // Landscape example with a 2340×1080 screen, 63 px status bar and 50 dp and 100 dp as 138
        // and 275 px: height 1080 − 63 − 138 − 275 = 604, width 1080 × 604 / 2340 ≈ 279, keeping a
        // portrait shape. A height ≤ 0 drops the 100 dp term; a width ≤ 0 or wider than the screen
        // becomes a third of the screen, with height width × short / long side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayHeight = screenRealSize.y - ScreenLockUtils.getStatusBarHeight() - AndroidUtils.dpToPx(100 / 2f) - AndroidUtils.dpToPx(200 / 2f);
            if (displayHeight <= 0) {
                displayHeight = screenRealSize.y - ScreenLockUtils.getStatusBarHeight() - AndroidUtils.dpToPx(100 / 2f);
            }
            displayWidth = screenRealSize.y * displayHeight / screenRealSize.x;
            if (displayWidth <= 0) {
                displayWidth = screenWidth / 3f;
                displayHeight = displayWidth * portraitWidth / portraitHeight;
            } else if (displayWidth / screenWidth > 1.0f) {
                displayWidth = screenWidth / 3f;
                displayHeight = displayWidth * portraitWidth / portraitHeight;
            }
        } else {
            // Portrait example with 1080×2340, 63 px status bar, 126 px navigation bar and 138 and
            // 275 px: height 2340 − 63 − 126 − 138 − 275 = 1738, width 1080 × 1738 / 2340 ≈ 802.
            // The fallbacks match landscape, with height width × long / short side.
            displayHeight = screenRealSize.y - ScreenLockUtils.getStatusBarHeight() - ScreenLockUtils.getNavigationBarHeight() - AndroidUtils.dpToPx(100 / 2f) - AndroidUtils.dpToPx(200 / 2f);
            if (displayHeight <= 0) {
                displayHeight = screenRealSize.y - ScreenLockUtils.getStatusBarHeight() - ScreenLockUtils.getNavigationBarHeight() - AndroidUtils.dpToPx(100 / 2f);
            }
            displayWidth = screenRealSize.x * displayHeight / screenRealSize.y;
            if (displayWidth <= 0) {
                displayWidth = screenWidth / 3f;
                displayHeight = displayWidth * portraitHeight / portraitWidth;
            } else if (displayWidth / screenWidth > 1.0f) {
                displayWidth = screenWidth / 3f;
                displayHeight = displayWidth * portraitHeight / portraitWidth;
            }
        }

        // The gallery row, border, play button and preview all get the page size so they line up
        // with one page of the pager.
        final View galleryGroup = findViewById(R.id.gallery_group);
        ViewGroup.LayoutParams lp = galleryGroup.getLayoutParams();
        lp.height = (int) displayHeight;
        galleryGroup.setLayoutParams(lp);

        focusBorder = findViewById(R.id.focus_border);
        lp = focusBorder.getLayoutParams();
        lp.height = (int) displayHeight;
        lp.width = (int) displayWidth;
        focusBorder.setLayoutParams(lp);

        playButton = findViewById(R.id.play_video_btn);
        lp = playButton.getLayoutParams();
        lp.height = (int) displayHeight;
        lp.width = (int) displayWidth;
        playButton.setLayoutParams(lp);

        screenshotView = findViewById(R.id.screenshot);
        lp = screenshotView.getLayoutParams();
        lp.height = (int) displayHeight;
        lp.width = (int) displayWidth;
        screenshotView.setLayoutParams(lp);
        screenshotView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        View closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this::onCloseClick);
        View settingButton = findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(this::onSettingsClick);

        buttonGroup = findViewById(R.id.button_group);
        // The edit button is shown only when the matching edit-support check passes; otherwise
        // editButton stays null and the button keeps its layout visibility.
        if (isVideo) {
            if (ScreenLockUtils.isVideoEditSupported()) {
                editButton = findViewById(R.id.edit);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(this::onVideoEditClick);
            }
        } else {
            if (ScreenLockUtils.isImageEditSupported()) {
                editButton = findViewById(R.id.edit);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(this::onImageEditClick);
            }
        }
        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this::onShareClick);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        Analytics.setResultScreenShown(true);

        // The progress indicator stays until playEnterAnimation hides it.
        showProgress(true);
        // Starts the MediaStore query; its result decides whether the gallery starts or an
        // observer waits for the new file.
        new LoadMediaTask(MediaResultActivity.this, folderPath).execute();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterObserver();
        if (pager != null) {
            final ViewGroup galleryRoot = findViewById(R.id.gallery_root);
            galleryRoot.removeView(pager);
            pager.setAdapter(null);
            pagerAdapter = null;
        }
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Queries MediaStore for the folder's images or the recorder's videos off the main thread,
     * then on the main thread decides whether the list is complete enough to start the gallery.
     */
    private static class LoadMediaTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {
        private final WeakReference<MediaResultActivity> activityRef;
        private final String folder;

        LoadMediaTask(final MediaResultActivity activity, final String folder) {
            this.activityRef = new WeakReference<>(activity);
            this.folder = folder;
        }

        /**
         * Collects every image path that contains folder anywhere (SQL LIKE '%folder%'), newest
         * first by DATE_ADDED. Any exception is logged and leaves the rows read so far.
         */
        private void queryImages(final ArrayList<MediaItem> mediaItems) {
            try {
                final String[] columnsToReturn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                final String select = MediaStore.Images.Media.DATA + " like ?";
                final String[] selectArgs = {"%" + folder + "%"};
                final Cursor tmpCursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsToReturn,
                        select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (tmpCursor != null && !tmpCursor.isClosed()) {
                    final int pathColumnIndex = tmpCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    while (tmpCursor.moveToNext()) {
                        final String imagePath = tmpCursor.getString(pathColumnIndex);
                        final MediaItem item = new MediaItem();
                        item.path = imagePath;
                        mediaItems.add(item);
                    }
                    tmpCursor.close();
                }
            } catch (final Exception e) {
                Logger.logDebug(TAG, "queryImages " + e.getMessage());
            }
        }

        /**
         * Like queryImages, but matches ScreenRecorderConfig.outputDirectory instead of folder and
         * reads each video's duration with one shared MediaMetadataRetriever. A file whose
         * duration cannot be read or parsed still gets an entry, only without duration.
         */
        private void queryVideos(final ArrayList<MediaItem> mediaItems) {
            try {
                final MediaMetadataRetriever mediaDataRetriever = new MediaMetadataRetriever();
                final String[] columnsToReturn = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};
                final String select = MediaStore.Video.Media.DATA + " like ?";
                final String[] selectArgs = {"%" + ScreenRecorderConfig.outputDirectory + "%"};
                final Cursor tmpCursor = ScreenLockUtils.getAppContext().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsToReturn,
                        select, selectArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (tmpCursor != null && !tmpCursor.isClosed()) {
                    final int pathColumnIndex = tmpCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    while (tmpCursor.moveToNext()) {
                        final String imagePath = tmpCursor.getString(pathColumnIndex);
                        String durationStr = null;
                        try {
                            mediaDataRetriever.setDataSource(imagePath);
                            final String duration = mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationStr = BlockScreenResultActivity.formatDuration(ScreenLockUtils.getAppContext().getResources(), Long.parseLong(duration));
                        } catch (Exception e) {
                            Logger.logDebug(TAG, "fail to extract " + imagePath);
                        }

                        final MediaItem item = new MediaItem();
                        item.path = imagePath;
                        // Setting uri is what makes the adapter load a video frame rather than a
                        // plain image.
                        item.uri = Uri.fromFile(new File(imagePath));
                        if (!TextUtils.isEmpty(durationStr)) {
                            item.duration = durationStr;
                        }
                        mediaItems.add(item);
                    }
                    tmpCursor.close();
                }
            } catch (final Exception e) {
                Logger.logDebug(TAG, "queryVideos " + e.getMessage());
            }
        }

        @Override
        protected ArrayList<MediaItem> doInBackground(Void... params) {
            final ArrayList<MediaItem> mediaItems = new ArrayList<>();
            final MediaResultActivity activity = activityRef.get();
            if (activity == null) {
                return mediaItems;
            }
            if (activity.isVideo) {
                queryVideos(mediaItems);
            } else {
                queryImages(mediaItems);
            }
            return mediaItems;
        }

        @Override
        protected void onPostExecute(final ArrayList<MediaItem> mediaItems) {
            final MediaResultActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.needsReload) {
                activity.items = mediaItems;
                activity.listReady = true;
                // With the list ready, the preview load starts if it has not finished; if preview
                // and layout are both done, the animation is scheduled instead.
                if (!(activity.imageLoaded && activity.layoutReady)) {
                    if (!activity.imageLoaded) {
                        activity.loadScreenshot();
                    }
                } else {
                    activity.scheduleEnterAnimation();
                }
            } else {
                if (TextUtils.isEmpty(activity.firstFilePath)) {
                    activity.items = mediaItems;
                    activity.registerObserver();
                } else {
                    boolean found = false;
                    if (mediaItems != null && mediaItems.size() > 0) {
                        for (final MediaItem item : mediaItems) {
                            if (activity.firstFilePath.equalsIgnoreCase(item.path)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        activity.items = mediaItems;
                        activity.listReady = true;
                        if (!(activity.imageLoaded && activity.layoutReady)) {
                            if (!activity.imageLoaded) {
                                activity.loadScreenshot();
                            }
                        } else {
                            activity.scheduleEnterAnimation();
                        }
                    } else {
                        activity.registerObserver();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Supplies one inflated page per list position from the activity's items list; the pager is
     * rebuilt rather than notified when that list changes.
     */
    private static class ScreenshotPagerAdapter extends PagerAdapter {
        final WeakReference<MediaResultActivity> activityRef;
        private final ArrayList<MediaItem> items;

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final MediaResultActivity activity = activityRef.get();
            // If the activity is gone, the container itself is returned and no page is added.
            if (activity == null) {
                return container;
            }
            final View layout;
            layout = LayoutInflater.from(activity).inflate(R.layout.pager_item_screenshot, null, false);
            container.addView(layout);
            // The position for the click is fixed when the page is created.
            layout.setOnClickListener(v -> activity.pageListener.onItemClick(position));

            final MediaItem item = items.get(position);
            // Video items carry a uri and load the frame at time 0; images load from their path.
            if (item.uri != null) {
                final RequestOptions options = new RequestOptions()
                        .frame(0L);
                Glide.with(activity)
                        .load(item.uri)
                        .apply(options)
                        .into((ImageView) layout.findViewById(R.id.image));
            } else {
                Glide.with(activity)
                        .load(item.path)
                        .into((ImageView) layout.findViewById(R.id.image));
            }
            // Reported for every created page; only page 0 hides the preview overlay.
            activity.pageListener.onItemShown(position);

            // The duration label stays hidden for images and for videos whose length could not be
            // read.
            if (!TextUtils.isEmpty(item.duration)) {
                final TextView durationText = layout.findViewById(R.id.video_duration);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(item.duration);
            }

            return layout;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Pages are matched by identity, since instantiateItem returns the inflated view
            // itself as the key.
            return view == object;
        }

        ScreenshotPagerAdapter(final MediaResultActivity activity, final ArrayList<MediaItem> images) {
            activityRef = new WeakReference<>(activity);
            items = images;
        }
    }
}
