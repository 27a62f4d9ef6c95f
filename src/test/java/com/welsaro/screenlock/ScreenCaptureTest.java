package com.welsaro.screenlock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceScreenShadows.Manager.class, DeviceScreenShadows.Projection.class})
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.getInstance().setScreenshotExtension(1);
    }

    @Test
    public void helperActivityScreenshot() throws Exception {
        AppSettings.getInstance().setScreenCaptureResult(false);
        Activity screen = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        ScreenCaptureVariantActivity helper = Robolectric.buildActivity(ScreenCaptureVariantActivity.class,
                new Intent(app, ScreenCaptureVariantActivity.class)).setup().get();
        Intent consent = shadowOf(helper).getNextStartedActivityForResult().intent;
        System.out.println("consent " + consent);
        shadowOf(helper).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("service " + start);
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
        Intent finish = shadowOf(app).getNextStartedActivity();
        System.out.println("finish " + finish);
        String path = finish.getStringExtra("filePath");
        Bitmap saved = BitmapFactory.decodeFile(path);
        System.out.println("saved " + path + " " + saved.getWidth() + "x" + saved.getHeight());
        View decor = screen.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shown));
        System.out.println("pixel saved " + Integer.toHexString(saved.getPixel(10, 200)) + " shown " + Integer.toHexString(shown.getPixel(10, 200)));
        ScreenCaptureVariantActivity result = Robolectric.buildActivity(ScreenCaptureVariantActivity.class, finish).setup().get();
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        System.out.println("notifications " + shadowOf(nm).getAllNotifications().size() + " finishing " + result.isFinishing());
    }
}
