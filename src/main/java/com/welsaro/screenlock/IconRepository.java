/*
 * Provides icon metadata through one shared instance that forwards queries to an IconProvider
 * implementation. That implementation is created reflectively from a class name the first time any
 * instance method needs it. Static helpers build frame animations from an icon's extra ids and
 * values and pass icon info to AppSettings for reading or saving.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconProvider;
import com.welsaro.base.icon.IconRequestBuilder;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;

import java.util.ArrayList;

public class IconRepository {
    private static final String TAG = "ea";

    private IconProvider provider;

    private IconRepository() {
    }

    /**
     * volatile, together with the second null check inside the lock, ensures that threads only
     * ever see a fully constructed instance and that only one is created.
     */
    private static volatile IconRepository instance;
    private static final Object LOCK = new Object();

    public static IconRepository getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new IconRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a null context or for a null or non-animatable icon. Otherwise it returns
     * an AnimationDrawable whose frames come from the extraIds resources, each with the matching
     * extraValues entry as its duration. The animation has no frames when either array is null.
     */
    public static AnimationDrawable createAnimation(Context context, IconInfo icon) {
        if (context == null) return null;
        if (icon == null || !icon.isAnimatable) return null;

        AnimationDrawable animationDrawable = new AnimationDrawable();
        if (icon.extraIds != null && icon.extraValues != null) {
            // extraValues is indexed alongside extraIds, so it must be at least as long.
            for (int i=0; i<icon.extraIds.length; i++) {
                Drawable drawable = null;
                try {
                    drawable = ContextCompat.getDrawable(context, icon.extraIds[i]);
                } catch (Resources.NotFoundException e) {}
                if (drawable != null) {
                    animationDrawable.addFrame(drawable, icon.extraValues[i]);
                }
            }
        }
        return animationDrawable;
    }

    public static IconInfo getIconInfo(int id) {
        return AppSettings.getInstance().getIconInfo(id);
    }

    // The provider implementation is looked up by name at runtime
    private void loadProvider() {
        try {
            // newInstance needs an accessible no-argument constructor. On any of the caught
            // failures, provider stays null and only a debug line is logged.
            this.provider = (IconProvider) Class.forName("com.welsaro.icon.provider.IconInfoProvider").newInstance();
        } catch (InstantiationException e) {
            Logger.logDebug(IconRepository.TAG, "init InstantiationException " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.logDebug(IconRepository.TAG, "init ClassNotFoundException " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.logDebug(IconRepository.TAG, "init IllegalAccessException " + e.getMessage());
        }
    }

    public static boolean saveIconInfo(Context context, IconInfo info) {
        if (context == null || info == null) return false;
        return AppSettings.getInstance().saveIconInfo(info);
    }

    public IconInfo queryIcon(Context context, int id) {
        // Every instance method checks for a null provider, so a failed load is attempted again on
        // the next call.
        if (this.provider == null) {
            loadProvider();
        }
        return this.provider.getIconInfo(context, id);
    }

    public ArrayList<IconInfo> listIcons(int type) {
        if (this.provider == null) {
            loadProvider();
        }
        // The application context is passed rather than a caller's context, so callers such as the
        // adapter do not supply one.
        return this.provider.getIconInfos(ScreenLockUtils.getAppContext(), type, true);
    }

    public IconRequestBuilder getIconSource() {
        if (this.provider == null) {
            loadProvider();
        }
        return this.provider.newRequest();
    }

    public IconInfo findIconByName(String name) {
        if (this.provider == null) {
            loadProvider();
        }
        return this.provider.findIconInfo(name);
    }
}
