/*
 * Answers a launcher's create-shortcut request at once, without showing any UI. It returns
 * RESULT_OK with the legacy shortcut extras: an intent for this package's flashlight action, the
 * flashlight label and the flashlight launcher icon resource.
 */
package com.welsaro.screenlock;

import android.content.Intent;
import android.os.Bundle;

import com.welsaro.screenlockpaid.R;

public class AddFlashLightShortcutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent flashLightIntent = new Intent();
        // setPackage limits the implicit flashlight action to this app's own components.
        flashLightIntent.setPackage(getPackageName());
        flashLightIntent.setAction("com.welsaro.screenlock.action.FLASHLIGHT");

        final Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, flashLightIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.boom_menu_flashlight));
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_flashlight);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        setResult(RESULT_OK, shortcutIntent);
        finish();
    }
}
