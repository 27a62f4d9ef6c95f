/*
 * Turns the intent's extras into one BoomMenuItem and runs it at once. onCreate first reads
 * fromType, id and title into fields, because findItem switches on fromType and runAction passes
 * all three to performAction. Gesture types map to FloatingButtonActions getters, and type 2008
 * decodes an icon's action from the extras. Anything else gets the fallback item (-1, 14). A
 * running action can ask for permissions through the PermissionRequester made in onCreate. The
 * answer then either reruns the same item or closes the activity.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.PermissionRequester;

/**
 * Runs one configured action, with no screen of its own: a floating-button gesture, the assistant
 * (long press on home), or a home-screen shortcut or widget that carries an action. The action is
 * a BoomMenuItem, which closes this activity when it is done; started with nothing configured, it
 * locks the screen (or opens the setup the lock needs).
 */
public class FloatingActionActivity extends BaseActivity {

    /**
     * Created in onCreate before the action runs, since a running action may call
     * requestPermissions from inside performAction.
     */
    private PermissionRequester permissionHelper;
    private BoomMenuItem item;
    private int fromType;
    private long id;
    private String title;

    /**
     * From the floating button, the assistant and the shake: fromType names the gesture (2000
     * single tap ... 2006 swipe left, 2007 long press on home, 2011 shake), whose configured action
     * runs.
     */
    public static void start(Context context, int fromType, long id, String title) {
        final Intent intent = new Intent(context, FloatingActionActivity.class);
        intent.putExtra("fromType", fromType);
        intent.putExtra("id", id);
        intent.putExtra("fromTitle", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /** The lock, from a screen of the app: it locks, or leads to the permission it needs. */
    public static void launch(Activity activity) {
        // No extras: fromType reads as -1, so findItem returns the fallback item (-1, 14).
        activity.startActivity(new Intent(activity, FloatingActionActivity.class));
    }

    /**
     * What a shortcut or a widget (fromType 2008) starts to run the icon's action. The action goes
     * in plain extras, which a pinned shortcut keeps; id is the boom menu the action may open.
     */
    public static Intent createIntent(Context context, int fromType, IconInfo iconInfo, long id, String title) {
        final Intent intent = new Intent(context, FloatingActionActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("fromType", fromType);
        intent.putExtra("id", id);
        intent.putExtra("fromTitle", title);
        intent.putExtra("customType", iconInfo.customType);
        intent.putExtra("customId", iconInfo.customId);
        intent.putExtra("pkgName", iconInfo.pkgName);
        intent.putExtra("actName", iconInfo.actName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /** For an action that needs a runtime permission (a phone call); the action runs again once granted. */
    public void requestPermissions(final String[] permissions) {
        permissionHelper.requestPermissionsWithFinish(permissions, false);
    }

    private BoomMenuItem findItem(Intent intent) {
        final FloatingButtonActions actions = new FloatingButtonActions(this);
        // Each gesture case returns whatever its getter gives; runAction closes the activity when
        // that is null or an add item, and 2008 breaks out to read the extras below.
        switch (fromType) {
            case 2000:
                return actions.getSingleTapItem();
            case 2001:
                return actions.getDoubleTapItem();
            case 2002:
                return actions.getLongPressItem();
            case 2003:
                return actions.getSwipeUpItem();
            case 2004:
                return actions.getSingleDownItem();
            case 2005:
                return actions.getSingleRightItem();
            case 2006:
                return actions.getSingleLeftItem();
            case 2007:
                return actions.getAssistantItem();
            case 2011:
                return actions.getShakePhoneItem();
            case 2008:
                break;
            default:
                return new BoomMenuItem(-1, 14);
        }
        // The icon's action, read the way the icon chooser sets it: 1 an app, 2 a built-in action
        // (34 a web page, named by the two names), 3 an event.
        final int customType = intent.getIntExtra("customType", -1);
        // A missing customId defaults to 14, so a type-2 or type-3 icon without an id runs the
        // same action as the fallback.
        final int customId = intent.getIntExtra("customId", 14);
        if (customType == 1) {
            return new BoomMenuItem(-1, intent.getStringExtra("pkgName"), intent.getStringExtra("actName"));
        } else if (customType == 2) {
            final BoomMenuItem webItem = new BoomMenuItem(-1, customId);
            // Other built-in ids ignore the package and activity extras.
            if (customId == 34) {
                webItem.setActivityName(intent.getStringExtra("actName"));
                webItem.setPackageName(intent.getStringExtra("pkgName"));
            }
            return webItem;
        } else if (customType == 3) {
            return new BoomMenuItem(-1, customId);
        }
        // An unknown or missing customType, e.g. -1 from an intent without it, falls back to (-1,
        // 14).
        return new BoomMenuItem(-1, 14);
    }

    private void runAction() {
        // Nothing to run: the activity closes at once rather than stay open with no screen.
        if (item == null || item.isAddItem()) {
            finish();
            return;
        }
        item.performAction(this, fromType, true, true, id, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionRequester(this);

        final Intent intent = getIntent();
        // Must precede findItem, which switches on this field rather than on the intent.
        fromType = intent.getIntExtra("fromType", -1);
        id = intent.getLongExtra("id", 0L);
        title = intent.getStringExtra("fromTitle");
        item = findItem(intent);
        runAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The action reruns only when the helper recognises the request and no permission was
        // denied; any other answer closes the activity, so it never lingers after a refusal.
        if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
                && !PermissionRequester.anyDenied(permissions)) {
            runAction();
        } else {
            finish();
        }
    }
}
