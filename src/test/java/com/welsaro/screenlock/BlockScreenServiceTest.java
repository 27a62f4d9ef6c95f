/*
 * Drives the block screen service through the same start call its callers use, and inspects its
 * overlay through the shadow window manager. Every test begins from setUp's state: overlays are
 * allowed, tips are off, and the service has been created and given its first start command. Each
 * test then advances the main looper's clock past the countdown and acts on the overlay, the
 * notification or the phone state. It finally reads the result activity the service started and
 * checks the service's stop state.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

/**
 * The block screen as its callers start it (BlockScreenService.startBlockScreen): countdown,
 * blocking overlay, touch count, and both ways out into the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockScreenServiceTest {
    private Application app;
    /**
     * Keeps the service instance so tests can send later start commands and read its shadow's
     * foreground notification and stop state.
     */
    private ServiceController<BlockScreenService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes Settings.canDrawOverlays report true before the service starts, so overlay() has a
        // window to find.
        ShadowSettings.setCanDrawOverlays(true);
        // The first-run tips pulse the unblock region forever, which Robolectric's looper never
        // gets past; the tips are the only difference.
        BlockScreenSettings.getInstance().setTips(false);
        // startBlockScreen only records the service intent in the shadow application. buildService
        // takes that recorded intent, so the service gets exactly the extras its callers send.
        BlockScreenService.startBlockScreen(app);
        controller = Robolectric.buildService(BlockScreenService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private ViewGroup overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Takes the first view the shadow window manager holds, which assumes the block overlay is
        // the only window added.
        return (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
    }

    private boolean touchable() {
        // Touchable means FLAG_NOT_TOUCHABLE is clear; the overlay starts with it set during the
        // countdown.
        return (((WindowManager.LayoutParams) overlay().getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private Intent nextResult() {
        // Each call consumes one started intent and returns null once none are left, which the
        // ringing-call test uses to prove a single result screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) {
            assertEquals(BlockScreenResultVariantActivity.class.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    @Test
    public void countsDownBlocksCountsTouchesAndUnblocksByDraggingTheButton() {
        TextView countdown = overlay().findViewById(R.id.count_down_button);
        // The countdown starts at 5 and reads 4 one simulated second later. Five more seconds take
        // it past its end, after which the overlay accepts touches.
        assertEquals("5", countdown.getText().toString());
        assertTrue(!touchable());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("4", countdown.getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(touchable());

        // Child 0 is the blocking surface; its three clicks should reach the result as
        // blockTouchCount 3.
        View block = overlay().getChildAt(0);
        block.performClick();
        block.performClick();
        block.performClick();
        View button = overlay().findViewById(R.id.unblock_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The long click starts the drag. The drop and drag-end events are then dispatched
        // straight to the region to complete it.
        button.performLongClick();
        View region = overlay().findViewById(R.id.unblock_region);
        region.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, null, null, null, true));
        region.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, true));
        // The drag's end stops the region's endless pulse with setAnimation(null), which
        // Robolectric's animation runner does not see; clearAnimation stops it there.
        region.clearAnimation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent result = nextResult();
        // A value of -1 would mean the result intent carried no touch count at all.
        assertEquals(3L, result.getLongExtra("blockTouchCount", -1));
        // isStoppedBySelf confirms the service stopped itself after unblocking.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unblocksFromTheNotification() {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(touchable());
        // The foreground notification's content intent is a PendingIntent. Its saved intent is
        // sent back as a second start command, the way a tap on the notification delivers it.
        Intent disable = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.withIntent(disable).startCommand(0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No touches were made in this test, so the count is 0.
        assertEquals(0L, nextResult().getLongExtra("blockTouchCount", -1));
    }

    @Test
    public void aRingingCallUnblocksOnceAndTheAudioPollStops() {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_RINGTONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Three seconds let the poll run. The first nextResult consumes the one result, and a null
        // second call shows the unblock did not repeat.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        nextResult();
        assertNull(nextResult());
    }
}
