/*
 * Requests Android runtime permissions for an activity, shows an explanation first when the
 * platform says a rationale is due, and interprets the result callback. The constructor maps a few
 * permissions to platform string resources that serve as readable labels in that explanation.
 * requestPermissionsWithFinish keeps only the permissions still denied, stores them in shared
 * lists along with a request code derived from the input array, and then either shows a dialog or
 * asks the system at once. The activity's result callback must then be passed to
 * onRequestPermissionsResult, which relies on that stored code, pending list and finish flag.
 * PermissionGroups supplies permission arrays that vary by SDK level.
 */
package com.welsaro.screenlock.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.welsaro.screenlockpaid.R;
import com.welsaro.screenlock.widget.CustomDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds state for one request at a time: each request call clears the lists and replaces the
 * request code, so a result belonging to an earlier request no longer matches.
 */
public class PermissionRequester {
    private final Activity activity;
    /**
     * Permission name to system string resource id; only permissions whose resource was found get
     * an entry, and a rationale permission without one is still requested but gets no line in the
     * dialog.
     */
    private final ConcurrentHashMap<String, Integer> permissionLabels = new ConcurrentHashMap<>();
    private final List<String> pendingPermissions = new ArrayList<>();
    private final List<String> rationalePermissions = new ArrayList<>();
    private int requestCode;
    /**
     * Set at the start of every request call, even when that call returns early without asking
     * anything.
     */
    private boolean finishOnDenied;

    public PermissionRequester(Activity activity) {
        this.activity = activity;

        // getIdentifier returns 0 when no resource of that name exists on this platform build, so
        // each check keeps 0 out of the map.
        int id = Resources.getSystem().getIdentifier("permgrouplab_storage", "string", "android");
        if (id != 0) {
            permissionLabels.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, id);
        }

        id = Resources.getSystem().getIdentifier("permgrouplab_location", "string", "android");
        if (id != 0) {
            permissionLabels.put(Manifest.permission.ACCESS_FINE_LOCATION, id);
        }

        id = Resources.getSystem().getIdentifier("permgrouplab_camera", "string", "android");
        if (id != 0) {
            permissionLabels.put(Manifest.permission.CAMERA, id);
        }

        id = Resources.getSystem().getIdentifier("permlab_readPhoneState", "string", "android");
        if (id != 0) {
            permissionLabels.put(Manifest.permission.READ_PHONE_STATE, id);
        }

        id = Resources.getSystem().getIdentifier("permlab_callPhone", "string", "android");
        if (id != 0) {
            permissionLabels.put(Manifest.permission.CALL_PHONE, id);
        }

        // The background-location label is looked up only from Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            id = Resources.getSystem().getIdentifier("permlab_accessBackgroundLocation", "string", "android");
            if (id != 0) {
                permissionLabels.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, id);
            }
        }
    }

    /**
     * check if any of permissions are denied
     */
    public static boolean anyDenied(final String[] permissions) {
        // Stops at the first permission that is not granted; an empty array yields false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ScreenLockUtils.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void requestPendingPermissions() {
        // Reads pendingPermissions when it runs (from the dialog's OK button), so another request
        // call made before the click changes what is asked.
        activity.requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), requestCode);
    }

    public boolean onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // A foreign code returns false so the caller can pass the result on to other handlers.
        if (this.requestCode != requestCode) {
            return false;
        }

        // Treats permissions and grantResults as parallel arrays by index; only denied entries
        // that match a pending permission, ignoring case, show a toast, one per match, and with
        // finishOnDenied the first match finishes the activity and returns false; otherwise the
        // method returns true even when some were denied.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                for (String permission : pendingPermissions) {
                    if (permission.equalsIgnoreCase(permissions[i])) {
                        ScreenLockUtils.showLongToast(activity.getResources().getString(R.string.permission_denied));
                        if (finishOnDenied) {
                            activity.finish();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @TargetApi(23)
    public void requestPermissions(String[] permissions) {
        // Uses the default of finishing the activity when a requested permission is denied.
        requestPermissionsWithFinish(permissions, true);
    }

    @TargetApi(23)
    public void requestPermissionsWithFinish(String[] permissions, boolean finishOnDenied) {
        this.finishOnDenied = finishOnDenied;
        // Below M, permissions are granted at install time, so nothing is asked and no result
        // callback follows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (permissions.length <= 0) {
            return;
        }

        pendingPermissions.clear();
        rationalePermissions.clear();
        for (final String p : permissions) {
            // Null or empty names are skipped.
            if (!TextUtils.isEmpty(p)) {
                if (activity.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                    pendingPermissions.add(p);
                    // From R on, background location is added to the pending list but never to the
                    // rationale list.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                            || !Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            .equalsIgnoreCase(p)) {
                        if (activity.shouldShowRequestPermissionRationale(p)) {
                            rationalePermissions.add(p);
                        }
                    }
                }
            }
        }
        // Same contents in the same order give the same code; for a one-element array
        // Arrays.hashCode is 31 + the element's hashCode, made non-negative here.
        requestCode = Math.abs(Arrays.hashCode(permissions));

        // On Android 11+ background location must be requested on its own
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && permissions.length == 1
                && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(permissions[0])) {
            // Takes this path even if the permission is already granted, and never shows the
            // rationale dialog; pendingPermissions keeps what the loop found and is what the
            // result handler compares against.
            activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
            return;
        }

        // When every permission is already granted, no request is made and no result callback
        // follows.
        if (pendingPermissions.size() > 0) {
            if (rationalePermissions.size() > 0) {
                // The message is the base description plus one "\n- label" line for each rationale
                // permission with a known label; for example, with camera and a permission absent
                // from the map, only the camera line appears.
                Integer firstLabel =
                        permissionLabels.get(rationalePermissions.get(0));
                String msg = activity.getString(R.string.rational_description);
                if (firstLabel != null && firstLabel > 0) {
                    msg += "\n- " + activity.getString(firstLabel);
                }
                for (int i = 1; i < rationalePermissions.size(); i++) {
                    Integer subLabel = permissionLabels.get(rationalePermissions.get(i));
                    if (subLabel != null && subLabel > 0) {
                        msg += "\n- " + activity.getString(subLabel);
                    }
                }

                CustomDialogFragment df = new CustomDialogFragment();
                // Not cancelable, so OK is the only way out, and OK always launches the pending
                // request.
                df.setCancelable(false);
                df.setMessage(msg);
                df.setPositiveButton(android.R.string.ok, () -> requestPendingPermissions());
                df.show(activity.getFragmentManager(), "permission rational dialog");
            } else {
                activity.requestPermissions(
                        pendingPermissions.toArray(new String[pendingPermissions.size()]),
                        requestCode);
            }
        }
    }

    /**
     * Static arrays filled once when the class is first loaded, chosen by the running SDK level.
     */
    public static final class PermissionGroups {
        public static String[] calendarPermissions;
        public static String[] cameraPermissions;
        public static String[] contactsPermissions;
        public static String[] locationPermissions;
        public static String[] microphonePermissions;
        public static String[] phonePermissions;
        public static String[] sensorsPermissions;
        public static String[] smsPermissions;
        public static String[] storagePermissions;

        static {
            // Below M the groups are empty; the request method returns before looking at them
            // there anyway.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                calendarPermissions = new String[0];
                cameraPermissions = new String[0];
                contactsPermissions = new String[0];
                locationPermissions = new String[0];
                microphonePermissions = new String[0];
                phonePermissions = new String[0];
                sensorsPermissions = new String[0];
                smsPermissions = new String[0];
                storagePermissions = new String[0];
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                calendarPermissions =
                        new String[]{
                                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
                        };
                cameraPermissions = new String[]{Manifest.permission.CAMERA};
                contactsPermissions =
                        new String[]{
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.GET_ACCOUNTS
                        };
                // Background location is not part of this group; the request method handles it on
                // its own when it is passed alone.
                locationPermissions =
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        };
                microphonePermissions = new String[]{Manifest.permission.RECORD_AUDIO};
                phonePermissions =
                        new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.WRITE_CALL_LOG,
                                Manifest.permission.USE_SIP
                        };
                sensorsPermissions = new String[]{Manifest.permission.BODY_SENSORS};
                smsPermissions =
                        new String[]{
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_SMS,
                                Manifest.permission.RECEIVE_WAP_PUSH,
                                Manifest.permission.RECEIVE_MMS
                        };
                storagePermissions =
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
            } else {
                calendarPermissions =
                        new String[]{
                                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
                        };
                cameraPermissions = new String[]{Manifest.permission.CAMERA};
                contactsPermissions =
                        new String[]{
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.GET_ACCOUNTS
                        };
                locationPermissions =
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        };
                microphonePermissions = new String[]{Manifest.permission.RECORD_AUDIO};
                phonePermissions =
                        new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.WRITE_CALL_LOG,
                                Manifest.permission.USE_SIP,
                                Manifest.permission.PROCESS_OUTGOING_CALLS
                        };
                sensorsPermissions = new String[]{Manifest.permission.BODY_SENSORS};
                smsPermissions =
                        new String[]{
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_SMS,
                                Manifest.permission.RECEIVE_WAP_PUSH,
                                Manifest.permission.RECEIVE_MMS
                        };
                storagePermissions =
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
            }
        }
    }
}
