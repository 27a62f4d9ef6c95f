/*
 * Describes an app shortcut by id, name, icon URI and launch intent. Gson writes it into
 * AppShortcutStore under its id. create takes the next id from that store. The icon setters turn a
 * bitmap or an icon resource reference into a URI string, and the getters parse the strings back,
 * giving null when a value is empty or cannot be parsed.
 */
package com.welsaro.screenlock.item;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.welsaro.screenlock.util.AppShortcutStore;
import com.welsaro.screenlock.util.ScreenLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

public class AppShortcutInfo {

    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private String iconUri;

    @Expose
    private String launchIntent;

    /**
     * Ids come from the store's counter, so shortcuts made here get distinct ids.
     */
    public static AppShortcutInfo create() {
        AppShortcutInfo info = new AppShortcutInfo();
        info.setId(AppShortcutStore.getInstance().nextIncrementId());
        return info;
    }

    public Uri getIconUri() {
        if (TextUtils.isEmpty(iconUri))
            return null;
        return Uri.parse(iconUri);
    }

    public int getId() {
        return id;
    }

    public Intent getLaunchIntent() {
        if (TextUtils.isEmpty(launchIntent))
            return null;
        try {
            // Flags 0 match the toUri(0) form written by setLaunchIntent; a syntax error gives
            // null.
            return Intent.parseUri(launchIntent, 0);
        } catch (URISyntaxException e) {
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void saveToFile() {
        // The JSON is saved under the id as its key, so saving again with the same id replaces the
        // entry.
        AppShortcutStore.getInstance().saveString(String.valueOf(id), new Gson().toJson(this));
    }

    /**
     * Writes the bitmap as a PNG in the cache directory under a name that starts with the current
     * time. The bitmap is recycled afterwards, so callers must not draw it again. On an I/O error
     * iconUri keeps its previous value.
     */
    public void setIconBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // Save the bitmap to a new file
        String filePathString = ScreenLockUtils.getAppContext().getCacheDir()+ "/" + System.currentTimeMillis() + "_shortcut_icon";
        // This File is the cache directory itself; it is created if missing before the stream
        // opens a file inside it.
        File file = new File(ScreenLockUtils.getAppContext().getCacheDir().getPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            // Save the bitmap
            FileOutputStream out = new FileOutputStream(filePathString);
            bitmap.setHasAlpha(true);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // Release bitmap resource.
            bitmap.recycle();
        } catch (IOException e) {
            return;
        }

        // Set only after a successful write, so the URI always names a file that was written.
        this.iconUri = Uri.fromFile(new File(filePathString)).toString();
    }

    /**
     * Resolves a resource from another package into an android.resource URI. A null reference, a
     * failed lookup or an id of 0 or less leaves iconUri unchanged.
     */
    public void setIconResource(Intent.ShortcutIconResource iconResource) {
        if (iconResource == null)
            return;

        final PackageManager packageManager = ScreenLockUtils.getAppContext().getPackageManager();
        final String packageName = iconResource.packageName;

        Resources resources = null;
        Exception error = null;
        int id = -1;
        try {
            resources = packageManager.getResourcesForApplication(packageName);
            // The resource name is looked up in the owning package's resources with no default
            // type or package, so it must be fully qualified.
            id = resources.getIdentifier(iconResource.resourceName, null, null);
            if (id <= 0)
                return;
        } catch (Exception e) {
            error = e;
        }
        if (error != null) {
            return;
        }

        try {
            resources = ScreenLockUtils.getAppContext().createPackageContext(packageName, 0).getResources();
            this.iconUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(packageName)
                    .path(resources.getResourceTypeName(id))
                    .path(resources.getResourceEntryName(id))
                    .path(String.valueOf(id))
                    .build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package context cannot be created, iconUri keeps its previous value.
            error = e;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLaunchIntent(Intent launchIntent) {
        // A null intent keeps the previously stored launch intent.
        if (launchIntent == null) return;

        this.launchIntent = launchIntent.toUri(0);
    }

    public void setName(String name) {
        this.name = name;
    }
}
