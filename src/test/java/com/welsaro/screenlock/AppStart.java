/*
 * Launches the app's launcher activity under Robolectric with native graphics, renders its window
 * to a PNG and prints every visible, non-empty text on screen. The start method finds the launcher
 * activity through the package manager and builds and sets it up. It drains the main looper so
 * that posted work lands before drawing. It then draws the decor view into a bitmap and hands that
 * view to printTexts, which walks the view tree depth first.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric (README): launches the activity that the manifest marks
 * MAIN/LAUNCHER, draws its window to target/start.png and prints the texts on screen.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's own package keeps other packages' launcher entries out.
        // The same intent is reused for the launch, so the activity receives the MAIN action and
        // LAUNCHER category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Takes the first match; get(0) throws if the manifest declares no launcher activity in
        // this package.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        // Runs the tasks the activity posted during setup, so the drawn window includes their
        // effects.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is the window's size; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // mkdirs creates target when it is missing; its result is not checked because it also
        // returns false when the directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view cuts off its whole subtree, because its children are not on screen
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
