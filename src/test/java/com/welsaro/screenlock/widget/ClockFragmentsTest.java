/*
 * Checks that the analog clock fragment draws its hands at the angles the current time calls for.
 * The clock view is drawn onto a Canvas that records the rotation in force at each bitmap draw,
 * and the second and third recorded angles are compared with angles worked out from Calendar,
 * modulo a full turn.
 */
package com.welsaro.screenlock.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockFragmentsTest {

    @Test
    public void analogClockShowsTheCurrentTime() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // AnalogClockView draws its face, minute hand, hour hand and centre, the hands turned
        // from 3 o'clock.
        List<Float> clock5 = handAngles(activity, Clock5Fragment.newInstance());

        Calendar now = Calendar.getInstance();
        // Six degrees a minute plus a tenth of a degree a second, so 12:15:30 gives 90 + 3 = 93.
        float minute = now.get(Calendar.MINUTE) * 6 + now.get(Calendar.SECOND) / 10f;
        // Thirty degrees an hour plus half a degree a minute; HOUR runs 0 to 11, so 3:15 gives
        // 97.5.
        float hour = now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) / 2f;
        assertAngle(minute - 90, clock5.get(1));
        assertAngle(hour - 90, clock5.get(2));
    }

    /** Shows the fragment and draws its clock, giving the rotation of each bitmap drawn. */
    private static List<Float> handAngles(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        List<Float> angles = new ArrayList<>();
        fragment.requireView().findViewById(R.id.clockView).draw(new Canvas() {
            private float angle;

            @Override
            public void rotate(float degrees) {
                angle += degrees;
                super.rotate(degrees);
            }

            @Override
            public void restore() {
                // Resets to zero rather than to a saved value, which assumes no rotation is in
                // force outside the save/restore around each hand.
                angle = 0;
                super.restore();
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // The bitmap is never painted; only the current angle is kept.
                angles.add(angle);
            }
        });
        return angles;
    }

    private static void assertAngle(float expected, float actual) {
        // Folds the difference into -180..180, so 359 against 1 gives (358 + 540) % 360 - 180 =
        // -2, not 358. The +540 keeps a negative difference positive, because Java's % keeps the
        // dividend's sign. The 1-degree tolerance covers time passing between the draw and reading
        // Calendar.
        assertEquals(0f, ((actual - expected) % 360 + 540) % 360 - 180, 1f);
    }
}
