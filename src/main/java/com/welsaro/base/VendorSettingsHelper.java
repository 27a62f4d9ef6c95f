/*
 * Finds and opens system and vendor settings screens for battery optimization, background running,
 * auto start, overlays, home-screen shortcuts, default apps and usage access, and reads several
 * related permission states. Each get...Intent method builds candidate intents in a fixed order
 * and returns the first one AndroidUtils.canResolveIntent accepts, or null. The has... methods
 * turn that into a boolean, and the launch... methods add NEW_TASK and CLEAR_TOP and start it. The
 * vendor branch is picked by getManufacturer from Build.MANUFACTURER, and many branches end at the
 * app details screen and then general settings. Permission readers use hidden AppOpsManager
 * methods through reflection, vendor content providers or a vendor class, and report -1 when they
 * cannot tell.
 */
package com.welsaro.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.FileProvider;

import com.welsaro.base.log.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/**
 * Every member is static, and the only field is the log tag, so calls keep no state between them
 * and may come in any order.
 */
public class VendorSettingsHelper {

    /**
     * Tag passed to Logger with every debug and info message this class writes.
     */
    private final static String logTag = "b";

    /**
     * Builds the system dialog that asks the user to exempt this package from battery
     * optimization. The lint suppression is needed because the BatteryLife check flags this
     * action. Returns null for a null context, below API 23 where the action does not exist, or
     * when no activity resolves it.
     */
    @SuppressLint("BatteryLife")
    public static Intent getIgnoreBatteryOptimizationIntent(Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The action takes the target app as a package: URI, built here from this app's own
            // package name.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            if (!AndroidUtils.canResolveIntent(context, intent)) {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Reads the MIUI version through the hidden android.os.SystemProperties.get(String), reached
     * by reflection, and only on Xiaomi devices. Any failure, such as a missing class or method or
     * an invocation error, prints the stack trace. It then yields the same fixed text that
     * non-Xiaomi devices get.
     */
    public static String getMiuiVersion(Context context) {
        if (!isXiaomi(context)) {
            return "unknown MIUI version";
        }

        String miuiVersion = "unknown MIUI version";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class);
            miuiVersion = (String) method.invoke(clz, "ro.miui.ui.version.code");
            miuiVersion = (String) method.invoke(clz, "ro.miui.ui.version.name");
        } catch (Exception e) {
            e.printStackTrace();
            miuiVersion = "unknown MIUI version";
        }
        return miuiVersion;
    }

    /**
     * Targets MIUI's per-app permission editor and passes this package in the extra_pkgname extra.
     * The first try pins the security center package, and the second drops the package so any
     * activity handling the action may match. Returns null if neither resolves. The context must
     * not be null, because getPackageName is called before any check.
     */
    public static Intent getMiuiPermissionEditorIntent(Context context) {
        Intent appPermIntent = new Intent();
        appPermIntent.setPackage("com.miui.securitycenter");
        appPermIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
        appPermIntent.putExtra("extra_pkgname", context.getPackageName());
        if (AndroidUtils.canResolveIntent(context, appPermIntent)) {
            return appPermIntent;
        }

        Intent detailPermIntent = new Intent();
        detailPermIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
        detailPermIntent.putExtra("extra_pkgname", context.getPackageName());
        if (AndroidUtils.canResolveIntent(context, detailPermIntent)) {
            return detailPermIntent;
        }
        return null;
    }

    /**
     * Points at this app's page in system app info; Uri.fromParts builds a package-scheme URI
     * whose only part is the package name. If that screen cannot be resolved, it falls back to
     * general settings, which can itself be null, so callers must still handle null.
     */
    private static Intent getAppDetailsIntent(Context context) {
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetails.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (AndroidUtils.canResolveIntent(context, appDetails)) {
            return appDetails;
        }
        appDetails = getGeneralSettingsIntent(context);
        return appDetails;
    }

    /**
     * Maps the device to one of eight fixed labels by testing the isX helpers in this order:
     * Xiaomi, OPPO, vivo, Huawei, Honor, Samsung, ASUS, else Other. Every helper returns false for
     * a null context, so the result is then Other. The result is never null or empty, and callers
     * compare it with equalsIgnoreCase.
     */
    private static String getManufacturer(Context context) {
        final String manufacturer;
        if (isXiaomi(context)) {
            manufacturer = "Xiaomi";
        } else if (isOppo(context)) {
            manufacturer = "OPPO";
        } else if (isVivo(context)) {
            manufacturer = "vivo";
        } else if (isHuawei(context)) {
            manufacturer = "Huawei";
        } else if (isHonor(context)) {
            manufacturer = "Honor";
        } else if (isSamsung(context)) {
            manufacturer = "Samsung";
        } else if (isAsus(context)) {
            manufacturer = "ASUS";
        } else {
            manufacturer = "Other";
        }
        return manufacturer;
    }

    public static Intent getVideoOpenIntent(Context context, String providerName, String rawVideoFilePath) {
        if (context == null) {
            return null;
        }
        File f = new File(rawVideoFilePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for that provider; the exception is not caught here.
            Uri contentUri = FileProvider.getUriForFile(context, providerName, f);
            intent.setDataAndType(contentUri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(f), "video/mp4");
        }

        // Returns null when no installed app can play the video, so callers can hide or disable
        // the action instead of failing at startActivity.
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Finds a screen where the user can stop the system from limiting this app in the background.
     * The vendor's candidates are tried in order, and the first that resolves wins. If none does,
     * the result is null below API 26; from API 26, app details is returned only when
     * allowAppDetailsIntent is true. Example: a Samsung device on API 29 with no matching Samsung
     * screen and allowAppDetailsIntent false returns null.
     */
    private static Intent getPowerSaveIntent(Context context, boolean allowAppDetailsIntent) {
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return null;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 23, an app that AndroidUtils reports as background restricted goes straight to
        // app details, even if a vendor page would resolve.
        if (sdkInt >= 23) {
            if (AndroidUtils.isBackgroundRestricted(context)) {
                return getAppDetailsIntent(context);
            }
        }

        // The application context's PackageManager is needed for loadLabel in the Xiaomi branch; a
        // null manager ends the search with null.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        if (packageManager == null) {
            return null;
        }

        Intent intent = null;
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", context.getPackageName());
            // The label extra comes from this app's ApplicationInfo, which is why the
            // PackageManager is fetched before the branch.
            intent.putExtra("package_label", context.getApplicationInfo().loadLabel(packageManager));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            // The same activity without the extras, tried when the extra-carrying form does not
            // resolve.
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Samsung")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setAction("com.samsung.android.sm.ACTION_BATTERY");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.AppSleepListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.AppSleepListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Honor") || manufacturer.equalsIgnoreCase("Huawei")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }

            intent = new Intent("huawei.intent.action.HSM_PROTECTED_APPS");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Meizu")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.cleaner.RubbishCleanMainActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.AppPowerManagerActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", context.getPackageName());
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.SecurityCenterActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            intent = new Intent();
            intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.SecureSafeMainActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.color.safecenter", "com.color.purebackground.PureBackgroundSettingActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            intent = new Intent();
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Zte")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        // Reached only when no vendor candidate resolved; below API 26 app details is not offered
        // as a substitute.
        if (sdkInt < 26) {
            return null;
        }

        // launchPowerSaveSetting passes true, while canLaunchPowerSaveSetting forwards its
        // caller's flag. So from API 26, a check with false can report no setting where a launch
        // would still open app details.
        if (allowAppDetailsIntent) {
            intent = getAppDetailsIntent(context);
            return intent;
        }
        return null;
    }

    /**
     * Returns 255 except on Xiaomi, where the framework integer
     * config_screenBrightnessSettingMaximum is read from the android package. If that resource
     * does not exist, getIdentifier gives 0 and getInteger throws Resources.NotFoundException, and
     * the empty catch keeps 255. Example: a Xiaomi device whose config holds 2047 gets 2047, and
     * one without the entry gets 255.
     */
    public static int getScreenBrightnessMax(Context context) {
        int maxBrightness = 255;
        if (VendorSettingsHelper.isXiaomi(context)) {
            try {
                maxBrightness = context.getResources()
                        .getInteger(context.getResources()
                                .getIdentifier("config_screenBrightnessSettingMaximum",
                                        "integer", "android"));
            } catch (Exception e) {
            }

        }
        return maxBrightness;
    }

    /**
     * Same lookup as the maximum, using config_screenBrightnessSettingMinimum and a default of 0;
     * the chosen value is logged at info level on every call.
     */
    public static int getScreenBrightnessMin(Context context) {
        int minBrightness = 0;
        if (VendorSettingsHelper.isXiaomi(context)) {
            try {
                minBrightness = context.getResources()
                        .getInteger(context.getResources()
                                .getIdentifier("config_screenBrightnessSettingMinimum",
                                        "integer", "android"));

            } catch (Exception e) {
            }
        }
        Logger.getInstance().info(logTag, "getScreenBrightnessMin " + minBrightness);
        return minBrightness;
    }

    /**
     * Reads a string resource owned by another installed package. resName is a fully qualified
     * name of the form package:type/name, so getIdentifier is called with null type and package. A
     * missing package throws NameNotFoundException, and a zero id means no such resource. Both end
     * in null, as does any other exception.
     */
    private static String getResourceString(Context context, String pkgName, String resName) {
        String resString = null;
        try {
            Resources resources = context.getPackageManager()
                    .getResourcesForApplication(pkgName);
            if (resources != null) {
                int resId = resources.getIdentifier(resName, null, null);
                if (resId > 0) {
                    resString = resources.getString(resId);
                }
            }
        } catch (Exception e) {
        }

        return resString;
    }

    /**
     * Returns the top-level system settings screen, or null for a null context or when it cannot
     * be resolved. It is the last fallback behind getAppDetailsIntent.
     */
    private static Intent getGeneralSettingsIntent(Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Builds the usage access settings intent with this package as data, only from API 26; earlier
     * releases and unresolvable intents give null.
     */
    private static Intent getUsageAccessIntent(Context context) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns false for a null context, whereas isNotXiaomiDevice returns true for one because
     * isXiaomi(null) is false; the two differ only there.
     */
    public static boolean isNonXiaomi(Context context) {
        if (context == null) {
            return false;
        }
        return !isXiaomi(context);
    }

    /**
     * True when a vendor auto start screen resolves. getAutoStartSettingIntent returns null at
     * once for the Other label, so such devices always give false.
     */
    public static boolean hasAutoStartSetting(Context context) {
        if (context == null) {
            return false;
        }
        return (getAutoStartSettingIntent(context) != null);
    }

    /**
     * Reports whether getBoostLockedAppIntent found a screen; the only candidate it builds is a
     * Xiaomi security center activity.
     */
    public static boolean hasBoostLockedAppSetting(Context context) {
        if (context == null) {
            return false;
        }
        return getBoostLockedAppIntent(context) != null;
    }

    /**
     * Non-null only on Xiaomi, through the MIUI permission editor lookup.
     */
    public static boolean hasXiaomiPermissionIntent(Context context) {
        return getXiaomiPermissionIntent(context) != null;
    }

    /**
     * Delegates to getDrawOverlaysIntent, which returns null below API 18 and, from API 18 to 22,
     * for labels without a vendor branch.
     */
    public static boolean hasDrawOverlaysSettingPage(Context context) {
        return getDrawOverlaysIntent(context) != null;
    }

    /**
     * Each of five labels is checked against one screen: the MIUI permission editor, Samsung home
     * screen settings, the vivo soft permission page, OPPO launcher shortcut settings, or Huawei
     * app details. Honor, ASUS and Other give false.
     */
    public static boolean hasVendorPermissionSetting(Context context) {
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }

        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            return VendorSettingsHelper.hasMiuiSetting(context);
        } else if (manufacturer.equalsIgnoreCase("Samsung")) {
            return VendorSettingsHelper.hasSamsungSetting(context);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return VendorSettingsHelper.hasVivoSetting(context);
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            return VendorSettingsHelper.hasOppoSetting(context);
        } else if (manufacturer.equalsIgnoreCase("Huawei")) {
            return VendorSettingsHelper.hasHuaweiSetting(context);
        }

        return false;
    }

    private static boolean hasHuaweiSetting(Context context) {
        return getHuaweiPermissionIntent(context) != null;
    }

    /**
     * Only the OPPO launcher or color safecenter screens count here; see
     * getOppoLauncherShortcutIntent.
     */
    private static boolean hasOppoSetting(Context context) {
        return getOppoLauncherShortcutIntent(context) != null;
    }

    private static boolean hasSamsungSetting(Context context) {
        return getSamsungHomeScreenIntent(context) != null;
    }

    private static boolean hasVivoSetting(Context context) {
        return getVivoSoftPermissionIntent(context) != null;
    }

    /**
     * Gated on the Xiaomi label before resolving. On other devices, an editor reachable through
     * the bare MIUI action is therefore not reported.
     */
    public static boolean hasMiuiSetting(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        if (!manufacturer.equalsIgnoreCase("Xiaomi")) {
            return false;
        }

        return getMiuiPermissionEditorIntent(context) != null;
    }

    /**
     * needWhiteListingIntent becomes getPowerSaveIntent's allowAppDetailsIntent, which decides
     * whether app details counts as a match from API 26.
     */
    public static boolean canLaunchPowerSaveSetting(Context context, boolean needWhiteListingIntent) {
        if (context == null) {
            return false;
        }

        return getPowerSaveIntent(context, needWhiteListingIntent) != null;
    }

    public static boolean hasUsageAccessSetting(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getUsageAccessIntent(context) != null;
    }

    /**
     * Like every isX helper, compares Build.MANUFACTURER case-insensitively with one name. The
     * context is only checked for null and is otherwise unused.
     */
    public static boolean isAsus(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("ASUS");
    }

    /**
     * From API 23, Settings.canDrawOverlays decides, and when it grants, the op is noted through
     * checkOp23, which hands back the true passed in. From API 19 to 22, op 24 is read through
     * hidden checkOp. If it is not allowed, the method tries to set it and reads it again. If it
     * is still denied, it returns false only when a settings page exists to send the user to; with
     * no such page, or below API 19, it returns true.
     */
    public static boolean canDrawOverlays(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return false;
            } else {
                return checkOp23(context, AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, true);
            }
        }

        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            // 24 is the app op for system alert windows
            if (!checkAppOp(context, 24, false)) {
                // Tries to switch the op to mode 0 before the second read. A failure is only
                // logged, and the recheck decides.
                setAppOpsMode(context, 24, true);
                if (!checkAppOp(context, 24, false)) {
                    if (VendorSettingsHelper.hasDrawOverlaysSettingPage(context)) {
                        Logger.getInstance().debug(logTag, "canDrawOverlays false has setting page");
                        return false;
                    } else {
                        Logger.getInstance().debug(logTag, "canDrawOverlays true no setting page");
                    }
                }
            }
        }
        return true;
    }

    public static boolean isHonor(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("Honor");
    }

    /**
     * From API 26, treats a non-empty result for the last 24 hours as proof of usage access, since
     * queryUsageStats returns an empty list to an app without access. A device with access but no
     * recorded usage in that window also gives false. Below API 26 it returns true without
     * checking.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            // Subtracting 24 from HOUR_OF_DAY rolls the date back as needed. Example: at 15:00,
            // the window starts at 15:00 the previous day.
            calendar.add(Calendar.HOUR_OF_DAY, -24);
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                    calendar.getTimeInMillis(), System.currentTimeMillis());

            if (stats != null && !stats.isEmpty()) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    public static boolean isHuawei(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("Huawei");
    }

    /**
     * From API 23, mirrors canDrawOverlays: Settings.System.canWrite decides, and when it grants,
     * the op is noted and true is returned. From API 19 to 22, op 23 is set to mode 0 without
     * reading it first. The method then returns true whatever that call did, as it also does below
     * API 19.
     */
    public static boolean canWriteSettings(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 23) {
            if (!Settings.System.canWrite(context)) {
                return false;
            } else {
                return checkOp23(context, AppOpsManager.OPSTR_WRITE_SETTINGS, true);
            }
        }
        if (sdkInt >= 19) {
            // 23 is the app op for writing system settings
            setAppOpsMode(context, 23, true);
        }
        return true;
    }

    /**
     * Defaults to true when it cannot ask: a null context, below API 23, or no PowerManager.
     * Otherwise PowerManager reports whether this package is exempt.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (context == null) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context appContext = context.getApplicationContext();
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            return (powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        }
        return true;
    }

    /**
     * Reads an app op by its integer code through the hidden AppOpsManager.checkOp(int, int,
     * String) overload, reached by reflection. Binder.getCallingUid() gives this process's own uid
     * when no incoming binder call is being handled. Below API 19, or when reflection or the call
     * fails, defaultResult is returned.
     */
    private static boolean checkAppOp(Context context, int appOpFlag, boolean defaultResult) {
        if (Build.VERSION.SDK_INT < 19) {
            return defaultResult;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        Method method;
        try {
            method = Class.forName(AppOpsManager.class.getName()).getDeclaredMethod("checkOp",
                    new Class[]{int.class, int.class, String.class});

            int mode = (Integer) method.invoke(appOps, appOpFlag, Binder.getCallingUid(),
                    context.getPackageName());
            // mode 0 means the op is allowed
            if (mode == 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            Logger.getInstance().debug(logTag, "checkOp " + appOpFlag + " " + ex.getMessage());
        }
        return defaultResult;
    }

    public static boolean isXiaomi(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("Xiaomi");
    }

    /**
     * Notes the named op for this package through AppOpsManagerCompat.noteOp and logs any
     * exception. The noted mode is not read, so callers always get back the defaultValue they
     * passed.
     */
    private static boolean checkOp23(Context context, String op, boolean defaultValue) {
        try {
            AppOpsManagerCompat.noteOp(context, op, Binder.getCallingUid(),
                    context.getPackageName());
        } catch (Exception exception) {
            Logger.getInstance().debug(logTag, "checkOp23 " + op + " " + exception.getMessage());
        }
        return defaultValue;
    }

    public static boolean isOppo(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("OPPO");
    }

    /**
     * On Samsung, first tries the screen that lists installed accessibility services, by action
     * and then by component in com.android.settings, and logs which one matched. Every device then
     * falls back to the standard accessibility settings, or null if even that does not resolve.
     */
    public static Intent getAccessibilitySettingIntent(Context context) {
        if ("Samsung".equalsIgnoreCase(getManufacturer(context))) {
            Intent groupIntent = new Intent("com.samsung.accessibility.installed_service");
            if (AndroidUtils.canResolveIntent(context, groupIntent)) {
                Logger.getInstance().debug(logTag, "getAccessibilitySetting OS_SAMSUNG 1");
                return groupIntent;
            }
            groupIntent = new Intent();
            groupIntent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.AccessibilityInstalledServiceActivity"));
            if (AndroidUtils.canResolveIntent(context, groupIntent)) {
                Logger.getInstance().debug(logTag, "getAccessibilitySetting OS_SAMSUNG 2");
                return groupIntent;
            }
        }
        Intent serviceIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        if (AndroidUtils.canResolveIntent(context, serviceIntent)) {
            return serviceIntent;
        }
        return null;
    }

    public static boolean isSamsung(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("Samsung");
    }

    /**
     * Reads whether the launcher lets this app add home screen shortcuts, using a vendor-specific
     * source for Xiaomi, OPPO, vivo and Huawei; every other label returns -1. The helpers return
     * 0, 1 or 2 when they read a state, and -1 when they cannot. Only SecurityException is caught
     * here, such as from the OPPO and vivo content queries, which run outside those helpers' try
     * blocks.
     */
    public static int getAddHomeShortcutPermission(Context context) {
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return -1;
        }
        try {
            if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                return getXiaomiShortcutPermission(context);
            } else if (manufacturer.equalsIgnoreCase("OPPO")) {
                return getOppoShortcutPermission(context);
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                return getVivoShortcutPermission(context);
            } else if (manufacturer.equalsIgnoreCase("Huawei")) {
                return getHuaweiShortcutPermission(context);
            }
        } catch (SecurityException exception) {
            Logger.getInstance().debug(logTag, "getAddHomeShortcutPermission " + exception.getMessage());
        }

        return -1;
    }

    /**
     * True only for Samsung devices on API 28 or later.
     */
    public static boolean isSamsungAtLeast28(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        return isSamsung(context);
    }

    /**
     * Calls canSendBroadcast(Context, Intent) of Huawei's permission manager class through
     * reflection, asking about the launcher's INSTALL_SHORTCUT broadcast. true maps to 0 and false
     * to 1. A missing class or method, an access error, or an exception thrown inside the call
     * gives -1.
     */
    public static int getHuaweiShortcutPermission(Context context) {
        if (context == null) {
            return -1;
        }

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        final boolean result;
        try {
            Class<?> clz = Class.forName("com.huawei.hsm.permission.PermissionManager");
            Method method = clz.getDeclaredMethod("canSendBroadcast", Context.class, Intent.class);
            result = (Boolean) method.invoke(clz, context, intent);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            return -1;
        }

        return result ? 0 : 1;
    }

    public static boolean hasDefaultAppsSetting(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        return (getDefaultAppsIntent(context) != null);
    }

    /**
     * Reads op code 10017 for this app's uid and package through the hidden
     * AppOpsManager.checkOpNoThrow(int, int, String). The returned mode is compared as text: "0"
     * gives 0, "1" gives 1 and "5" gives 2. Any other mode, a null result, API below 19 or any
     * exception gives -1. The uid comes from ApplicationInfo rather than Binder, so it is this
     * app's own.
     */
    private static int getXiaomiShortcutPermission(Context context) {

        if (context == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return -1;
        }

        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String pkg = context.getApplicationContext().getPackageName();

            int uid = context.getApplicationInfo().uid;

            Class<?> appOpsCls;
            appOpsCls = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsCls.getDeclaredMethod("checkOpNoThrow",
                    new Class[]{int.class, int.class, String.class});

            Object result = checkOpNoThrowMethod.invoke(appOpsMgr, 10017,
                    uid, pkg);
            if (result == null) {
                return -1;
            }
            final String flagStr = result.toString();
            switch (flagStr) {
                case "0":
                    return 0;
                case "1":
                    return 1;
                case "5":
                    return 2;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * True for a null context, because isXiaomi(null) is false; see isNonXiaomi for the opposite
     * null result.
     */
    public static boolean isNotXiaomiDevice(Context context) {
        return !VendorSettingsHelper.isXiaomi(context);
    }

    /**
     * Queries a secure setting exposed as a content URI and scans each row's value column for this
     * package followed by ", 1" or ", 0". Example: for package com.example.app, a value containing
     * "com.example.app, 1" returns 0, and one containing "com.example.app, 0" returns 1; the ", 1"
     * test runs first. No match, a null resolver or cursor, or an exception while reading gives
     * -1.
     */
    private static int getOppoShortcutPermission(Context context) {
        if (context == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -1;
        }
        // The query sits outside the try, so a SecurityException from it reaches
        // getAddHomeShortcutPermission, which catches it.
        Cursor cursor = contentResolver.query(Uri.parse("content://settings/secure/launcher_shortcut_permission_settings"),
                null, null, null, null);
        if (cursor == null) {
            return -1;
        }

        try {
            String pkgName = context.getApplicationContext().getPackageName();
            while (cursor.moveToNext()) {
                String permissionStr = cursor.getString(cursor.getColumnIndex("value"));
                if (TextUtils.isEmpty(permissionStr)) {
                    continue;
                }

                if (permissionStr.contains(pkgName + ", 1")) {
                    return 0;
                } else if (permissionStr.contains(pkgName + ", 0")) {
                    return 1;
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            // Closing in finally covers every exit after the cursor was opened, including the
            // early returns inside the loop.
            cursor.close();
        }
        return -1;
    }



    public static boolean isVivo(Context context) {
        if (context == null) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equalsIgnoreCase("vivo");
    }

    /**
     * Picks the shortcut permission screen for Samsung, vivo, OPPO and Huawei. Any other label,
     * including Xiaomi and Honor, goes through getAutoStartFallbackIntent, which ends at app
     * details. The chosen intent is resolved once more before returning, so null means nothing
     * usable was found.
     */
    private static Intent getAddShortcutSettingIntent(Context context) {
        String manufacturer = getManufacturer(context);
        Intent intent;
        if (manufacturer.equalsIgnoreCase("Samsung")) {
            intent = getSamsungHomeScreenIntent(context);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            intent = getVivoSoftPermissionIntent(context);
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            intent = getOppoLauncherShortcutIntent(context);
        } else if (manufacturer.equalsIgnoreCase("Huawei")) {
            intent = getHuaweiPermissionIntent(context);
        } else {
            intent = VendorSettingsHelper.getAutoStartFallbackIntent(context);
        }

        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Opens the shortcut permission screen, or app details when none was found. NEW_TASK is needed
     * because the context may not be an Activity, and CLEAR_TOP clears activities above an
     * existing instance of the screen. If starting fails with ActivityNotFoundException or
     * SecurityException, app details is tried instead; a failure there is not caught.
     */
    public static void launchAddHomeShortcutPermissionSetting(Context context) {
        try {
            Intent intent = getAddShortcutSettingIntent(context);
            if (intent == null) {
                Logger.getInstance().debug(logTag, "launchAddHomeShortcutPermissionPage intent is null");
                VendorSettingsHelper.launchAppDetailsSettings(context);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException exception) {
            Logger.getInstance().debug(logTag, "launchAddHomeShortcutPermissionPage e " + exception.getMessage());
            VendorSettingsHelper.launchAppDetailsSettings(context);
        } catch (SecurityException exception) {
            Logger.getInstance().debug(logTag, "launchAddHomeShortcutPermissionPage e " + exception.getMessage());
            VendorSettingsHelper.launchAppDetailsSettings(context);
        }
    }

    /**
     * Scans the vivo launcher's favorites table for a row whose title equals this app's label,
     * then maps that row's shortcutPermission: 1 or 17 give 1, 16 gives 0 and 18 gives 2. Other
     * values keep the scan going. A missing column makes getColumnIndexOrThrow throw, which, like
     * any read error, returns -1, as does finding no row. The cursor is closed in finally.
     */
    private static int getVivoShortcutPermission(Context context) {
        if (context == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -1;
        }
        Cursor cursor = contentResolver.query(Uri.parse("content://com.bbk.launcher2.settings/favorites"),
                null, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            String flagStr;
            while (cursor.moveToNext()) {
                flagStr = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                if (TextUtils.isEmpty(flagStr)) {
                    continue;
                }
                // Rows are identified by their title, so the match is made against the app's
                // visible label rather than its package name.
                if (flagStr.equals(getAppLabel(context))) {

                    int permission = cursor.getInt(cursor.getColumnIndexOrThrow("shortcutPermission"));
                    if (permission == 1 || permission == 17) {
                        return 1;
                    } else if (permission == 16) {
                        return 0;
                    } else if (permission == 18) {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Opens the default apps screen from API 24. The intent is queried again for default-category
     * activities and started only if at least one matches. Any exception is logged and swallowed,
     * so the caller gets no signal when nothing opens.
     */
    public static void launchDefaultAppsSetting(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (context == null) {
            return;
        }

        Intent intent = getDefaultAppsIntent(context);
        if (intent == null) {
            return;
        }
        try {

            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception exception) {
            Logger.getInstance().debug(logTag, "launchBoostLockedAppSetting " + exception.getMessage());
        }
    }

    /**
     * Loads this app's label from its PackageInfo. A NameNotFoundException gives an empty string,
     * and a null PackageInfo gives null. Either one fails the equals test in
     * getVivoShortcutPermission, which has already skipped empty titles.
     */
    private static String getAppLabel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getApplicationContext().getPackageName(),
                    0);

            return packageInfo == null
                    ? null : packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException exception) {
            return "";
        }
    }

    /**
     * Same query-then-start pattern as launchDefaultAppsSetting, for the auto start screen.
     * Nothing happens on a null context or when no vendor screen is found.
     */
    public static void launchAutoStartupSetting(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = getAutoStartSettingIntent(context);
        if (intent == null) {
            return;
        }
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception exception) {
            Logger.getInstance().debug(logTag, "launchAutoStartupSetting " + exception.getMessage());
        }
    }

    /**
     * Second-choice screens per vendor: app details for Honor and Huawei, the MIUI permission
     * editor for Xiaomi, and vendor security apps for the others. When a vendor's candidates fail,
     * or the label has no branch, app details is returned, which may itself fall back to general
     * settings or null.
     */
    private static Intent getAutoStartFallbackIntent(Context context) {
        Intent intent = null;
        String manufacturer = getManufacturer(context);
        if (manufacturer.equalsIgnoreCase("Honor") || manufacturer.equalsIgnoreCase("Huawei")) {
            intent = VendorSettingsHelper.getAppDetailsIntent(context);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            intent = VendorSettingsHelper.getMiuiPermissionEditorIntent(context);
            if (intent != null) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            intent = new Intent();
            intent.setPackage("com.bairenkeji.icaller");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            intent = new Intent();
            intent.putExtra("packageName", context.getPackageName());
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setPackage("com.coloros.safecenter");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }

        } else if (manufacturer.equalsIgnoreCase("Meizu")) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Coolpad")) {
            intent = new Intent();
            intent.setPackage("com.yulong.android.security:remote");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            intent = new Intent();
            intent.putExtra("packageName", context.getPackageName());
            intent.setComponent(new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("LG")) {
            intent = new Intent();
            intent.putExtra("packageName", context.getPackageName());
            intent.setAction("android.intent.action.MAIN");
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        intent = getAppDetailsIntent(context);
        return intent;
    }

    /**
     * Opens the Xiaomi security center settings screen found by getBoostLockedAppIntent, using the
     * same query-then-start pattern as the other launchers; errors are only logged.
     */
    public static void launchBoostLockedAppSetting(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = getBoostLockedAppIntent(context);
        if (intent == null) {
            return;
        }
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception exception) {
            Logger.getInstance().debug(logTag, "launchBoostLockedAppSetting " + exception.getMessage());
        }
    }

    /**
     * Walks a fixed list of auto start manager screens for the device's vendor and returns the
     * first that resolves. Labels without a branch return null straight away. The other branches
     * end at the shared resolve check after the if chain, which re-tests the last candidate left
     * in intent.
     */
    private static Intent getAutoStartSettingIntent(Context context) {
        Intent intent = null;
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return intent;
        }
        // Xiaomi, OPPO and vivo set their first component on this shared instance; the other
        // branches replace it with new intents.
        intent = new Intent();
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            // This action intent is not tested inside the branch; only the shared check after the
            // if chain can return it.
            intent = new Intent("miui.intent.action.OP_AUTO_START");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.startup.StartupAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.phoneoptimize.BgStartUpManager"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.SoftwareManagerActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Samsung")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.autorun.ui.AutoRunActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.appmanagement.AppManagementActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm_cn.app.dashboard.SmartManagerDashBoardActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.autorun.ui.AutoRunActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.ram.AutoRunActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.appmanagement.AppManagementActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry.
            intent = context.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Honor") || manufacturer.equalsIgnoreCase("Huawei")) {
            intent = new Intent();
            intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("ASUS")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
            intent = context.getPackageManager().getLaunchIntentForPackage("com.asus.mobilemanager");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Meizu")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.SecurityCenterActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Oneplus")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Htc")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Letv")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else if (manufacturer.equalsIgnoreCase("Zte")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager"));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        } else {
            return null;
        }
        // Re-tests whatever candidate the chosen branch left in intent before giving up with null.
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Does nothing unless the device carries the Xiaomi label; then it opens the MIUI permission
     * editor through launchMiAppPermissionPage.
     */
    public static void launchMiuiPermissionSetting(Context context) {
        if (context == null) {
            return;
        }

        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return;
        }
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            VendorSettingsHelper.launchMiAppPermissionPage(context);
        }
    }

    /**
     * Only Xiaomi gets a candidate, the security center settings activity; on other devices,
     * intent is still null when it reaches the final check.
     */
    private static Intent getBoostLockedAppIntent(Context context) {
        Intent intent = null;
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return intent;
        }
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.securityscan.ui.settings.SettingsActivity"));

            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Starts the overlay permission screen found by getDrawOverlaysIntent and logs any failure;
     * nothing happens when none is found.
     */
    public static void launchDrawOverlaysSetting(Context context) {
        Intent intent = getDrawOverlaysIntent(context);
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (Exception exception) {
                Logger.getInstance().debug(logTag, "launchDrawOverlaysSettingPage " + exception.getMessage());
            }
        }
    }

    /**
     * Annotated for API 24 because ACTION_MANAGE_DEFAULT_APPS_SETTINGS appeared there, and both
     * callers check API 24 first. From API 30, the voice input settings screen is tried before the
     * default apps screen. Honor and Huawei then get a preferred-list activity in
     * com.android.settings as a last try.
     */
    @TargetApi(24)
    private static Intent getDefaultAppsIntent(Context context) {
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return null;
        }

        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }

        intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }

        if (manufacturer.equalsIgnoreCase("Honor") || manufacturer.equalsIgnoreCase("Huawei")) {
            intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.Settings$PreferredListSettingsActivity");
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Starts the MIUI permission editor when one resolves, logging and swallowing any launch
     * error.
     */
    private static void launchMiAppPermissionPage(Context context) {
        Intent intent = getMiuiPermissionEditorIntent(context);
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (Exception exception) {
                Logger.getInstance().debug(logTag, "launchMiAppPermissionPage " + exception.getMessage());
            }
        }
    }

    /**
     * Same result as getMiuiPermissionEditorIntent, but null on a null context or any non-Xiaomi
     * device.
     */
    private static Intent getXiaomiPermissionIntent(Context context) {
        if (context == null) {
            return null;
        }

        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return null;
        }

        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            return VendorSettingsHelper.getMiuiPermissionEditorIntent(context);
        }
        return null;
    }

    /**
     * Starts app details, or general settings when that is unavailable. The start is not wrapped
     * in a catch, so launch errors reach the caller, including inside the catch blocks of
     * launchAddHomeShortcutPermissionSetting and launchPowerSaveSetting.
     */
    public static void launchAppDetailsSettings(Context context) {
        Intent intent = getAppDetailsIntent(context);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Only Xiaomi devices are read, and every other label gives -1; the codes follow
     * getXiaomiBackgroundStartMode.
     */
    public static int getBackgroundStartStatus(Context context) {
        String manufacturer = getManufacturer(context);
        if (TextUtils.isEmpty(manufacturer)) {
            return -1;
        }
        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            return getXiaomiBackgroundStartMode(context);
        }
        return -1;
    }

    /**
     * Passes true so that from API 26 app details can stand in when no vendor screen exists. If
     * querying or starting throws, app details is launched instead.
     */
    public static void launchPowerSaveSetting(Context context) {
        Intent intent = getPowerSaveIntent(context, true);
        if (intent != null) {
            try {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            } catch (Exception exception) {
                Logger.getInstance().debug(logTag, "launchPowerSaveSetting " + exception.getMessage());
                launchAppDetailsSettings(context);
            }
        }
    }

    /**
     * Same reflective checkOpNoThrow read and mode mapping as getXiaomiShortcutPermission, for op
     * code 10021: "0" gives 0, "1" gives 1, "5" gives 2, and anything else, a null result or an
     * exception gives -1.
     */
    private static int getXiaomiBackgroundStartMode(Context context) {

        if (context == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return -1;
        }

        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String pkg = context.getApplicationContext().getPackageName();

            int uid = context.getApplicationInfo().uid;

            Class<?> appOpsCls;
            appOpsCls = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsCls.getDeclaredMethod("checkOpNoThrow",
                    new Class[]{int.class, int.class, String.class});

            Object result = checkOpNoThrowMethod.invoke(appOpsMgr, 10021,
                    uid, pkg);
            if (result == null) {
                return -1;
            }
            final String flagStr = result.toString();
            switch (flagStr) {
                case "0":
                    return 0;
                case "1":
                    return 1;
                case "5":
                    return 2;
            }
        } catch (Exception e) {
            return -1;
        }

        return -1;
    }

    /**
     * Starts top-level settings without a resolve check or catch, so an ActivityNotFoundException
     * would reach the caller.
     */
    public static void launchGeneralSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Reads a string from the accessibility or settings package's resources by its full name.
     * Samsung first tries its own accessibility package, and an empty or missing string there
     * falls back to the com.android.settings string. Returns null when neither resource can be
     * read.
     */
    public static String getAccessibilityServiceTitle(Context context) {

        if (VendorSettingsHelper.isSamsung(context)) {
            String pkgName = "com.samsung.accessibility";
            String resName = "com.samsung.accessibility:string/installed_services";
            String samsungTitle = getResourceString(context, pkgName, resName);
            if (!TextUtils.isEmpty(samsungTitle)) {
                return samsungTitle;
            }
        }

        String pkgName = "com.android.settings";
        String resName = "com.android.settings:string/user_installed_services_category_title";
        return getResourceString(context, pkgName, resName);
    }

    /**
     * A null context or an API below 26 ends quietly, because getUsageAccessIntent returns null
     * there. A resolved intent is started without a catch.
     */
    public static void launchUsageAccessSettings(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = getUsageAccessIntent(context);
        if (intent == null) {
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * From API 23, uses the platform overlay permission screen, first scoped to this package and
     * then unscoped. From API 18 to 22 there is no platform screen, so vendor permission managers
     * are tried by label. Below API 18, or for labels without a branch, the result is null.
     */
    private static Intent getDrawOverlaysIntent(Context context) {
        Intent intent = null;

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            } else {
                intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            }
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String manufacturer = getManufacturer(context);
            if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                // Xiaomi below API 21 goes to app details first; from API 21 only the MIUI
                // permission editor activities are tried.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    if (AndroidUtils.canResolveIntent(context, intent)) {
                        return intent;
                    }
                }

                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.putExtra("extra_pkgname", context.getPackageName());
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                // The same intent is reused with a second editor class, keeping the action and
                // extra_pkgname.
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            } else if (manufacturer.equalsIgnoreCase("Honor")
                    || manufacturer.equalsIgnoreCase("Huawei")) {

                intent = new Intent();
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setClassName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
                    if (AndroidUtils.canResolveIntent(context, intent)) {
                        return intent;
                    }
                }
                // The Huawei candidates share one intent, so the showTabsNumber extra added here
                // stays on the MainActivity candidate below.
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
                intent.putExtra("showTabsNumber", 1);
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }

                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.permissionmanager.ui.MainActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            } else if (manufacturer.equalsIgnoreCase("Meizu")) {
                intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
                intent.putExtra("packageName", context.getPackageName());
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            } else if (manufacturer.equalsIgnoreCase("OPPO")) {
                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setAction("com.oppo.safe");
                intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                // OPPO candidates reuse one intent, changing action and class together while the
                // packageName extra stays.
                intent.setAction("com.color.safecenter");
                intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                intent.setAction("com.coloros.safecenter");
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }

                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity"));
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
                intent = new Intent();
                intent.putExtra("packageName", context.getPackageName());
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
                intent.setAction("secure.intent.action.softPermissionDetail");
                if (AndroidUtils.canResolveIntent(context, intent)) {
                    return intent;
                }
            }

        }
        return null;
    }


    /**
     * Opens the modify-system-settings page for this package. ACTION_MANAGE_WRITE_SETTINGS exists
     * from API 23, and the start has no resolve check or catch, so a missing screen surfaces as
     * ActivityNotFoundException in the caller.
     */
    public static void launchWriteSettings(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * From API 24, returns app details after a second resolve check. Below API 24 it returns null,
     * which hasVendorPermissionSetting reports as no setting.
     */
    public static Intent getHuaweiPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = getAppDetailsIntent(context);
            if (AndroidUtils.canResolveIntent(context, intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Starts the exemption request dialog only when getIgnoreBatteryOptimizationIntent resolved
     * one, so below API 23 nothing happens.
     */
    public static void launchBatteryOptimizationSetting(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = getIgnoreBatteryOptimizationIntent(context);
        if (intent == null) {
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Tries the OPPO launcher's shortcut settings, then replaces the component with the color
     * safecenter permission manager; the packageName extra stays on both.
     */
    private static Intent getOppoLauncherShortcutIntent(Context context) {
        Intent intent = new Intent();
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName("com.oppo.launcher",
                "com.oppo.launcher.shortcut.ShortcutSettingsActivity");
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }

        intent.setComponent(new ComponentName("com.color.safecenter",
                "com.color.safecenter.permission.PermissionManagerActivity"));
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }

        return null;
    }

    /**
     * On Xiaomi only, builds an android.app.MiuiNotification through reflection, sets its
     * customizedIcon field to true and stores it in the notification's extraNotification field. On
     * builds without these members, the exception is logged and the notification is left
     * unchanged, because the store into the notification is the last step.
     */
    public static void setMiuiNotificationIcon(Context context, Notification notification) {
        if (!VendorSettingsHelper.isXiaomi(context)) {
            return;
        }
        try {
            Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            // getDeclaredField with setAccessible reaches the field even if it is not public,
            // while extraNotification is looked up with getField, which only finds public fields.
            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);
            Field field = notification.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(notification, miuiNotification);
        } catch (Exception e) {
            Logger.getInstance().debug(logTag, "setMiNotificationIcon " + e.getMessage());
        }
    }

    /**
     * Whether a countdown is also shown in toasts: MIUI's status bar shows the app's icon instead
     * of a notification's small icon, so the countdown digits of the notification are not seen
     * there.
     */
    public static boolean isCountdownToastEnabled(Context context) {
        return isXiaomi(context);
    }

    /**
     * Explicit component for the Samsung launcher's home screen settings; returns null when it
     * does not resolve.
     */
    private static Intent getSamsungHomeScreenIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sec.android.app.launcher",
                "com.android.homescreen.settings.HomeScreenSettingsActivity"));
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Sets an app op's mode for this uid and package through the hidden setMode(int, int, String,
     * int), found by reflection. showAppOpsPage true writes mode 0, and false writes mode 1.
     * Returns true when the reflective call completed, and false below API 19 or when an exception
     * was caught and logged.
     */
    private static boolean setAppOpsMode(Context context, int appOp, boolean showAppOpsPage) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        boolean result = false;

        try {
            Class<?> cls = AppOpsManager.class;
            Method method = cls.getDeclaredMethod("setMode",
                    new Class[]{int.class, int.class, String.class, int.class});
            method.invoke(manager, appOp, Binder.getCallingUid(),
                    context.getPackageName(), showAppOpsPage ? 0 : 1);
            result = true;
        } catch (Exception ex) {
            Logger.getInstance().debug(logTag, "setMode " + appOp + " " + ex.getMessage());
        }

        return result;
    }

    /**
     * Tries the vivo permission manager's soft permission detail page, then the iqoo secure one,
     * both by component, then the implicit softPermissionDetail action. Each candidate carries
     * this package in the lowercase packagename extra.
     */
    private static Intent getVivoSoftPermissionIntent(Context context) {
        Intent intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }

        intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        intent.setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"));
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }

        intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        intent.setAction("permission.intent.action.softPermissionDetail");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (AndroidUtils.canResolveIntent(context, intent)) {
            return intent;
        }
        return null;
    }
}
