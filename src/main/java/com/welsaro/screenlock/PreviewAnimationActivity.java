/*
 * Previews a screen-off animation by opening a short-lived activity whose launch transition plays
 * the chosen exit animation. onCreate reads the "animation" and "speed" intent extras, maps them
 * to an animation resource, and applies it through overridePendingTransition. onResume then
 * schedules finish, so the activity closes by itself shortly after it appears.
 */
package com.welsaro.screenlock;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.Random;

public class PreviewAnimationActivity extends BaseActivity {

    private static final String TAG = PreviewAnimationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout is set before the transition is overridden, so the activity has a
        // window to animate into.
        setContentView(R.layout.activity_transparent);
        // Zero is only a starting value; every branch below assigns a real resource before it is
        // used.
        int animationLayout = 0;

        String animation = getIntent().getStringExtra("animation");
        // A missing or empty extra counts as "zoom_out", so a bare launch still previews
        // something.
        if (TextUtils.isEmpty(animation)) {
            animation = "zoom_out";
        }

        String speed = getIntent().getStringExtra("speed");
        // An empty speed becomes "speed_normal", which picks the base resource in each group
        // below.
        if (TextUtils.isEmpty(speed)) {
            speed = "speed_normal";
        }

        // All matches ignore case, so "TV" or "Zoom_Out" select the same group as their lowercase
        // forms.
        if (animation.equalsIgnoreCase("zoom_out")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.zoom_out;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.zoom_out_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.zoom_out_slow;
            } else {
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("tv")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.tv_out;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.tv_out_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.tv_out_slow;
            } else {
                // An unknown speed in this group falls back to the plain zoom_out resource, not a
                // tv resource; every group below does the same.
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("fade out")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.fade_out;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.fade_out_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.fade_out_slow;
            } else {
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("rotate_clockwise")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.rotate_clockwise;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.rotate_clockwise_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.rotate_clockwise_slow;
            } else {
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("rotate_anticlockwise")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.rotate_anticlockwise;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.rotate_anticlockwise_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.rotate_anticlockwise_slow;
            } else {
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("rotate_center")) {
            if(speed.equalsIgnoreCase("speed_normal")) {
                animationLayout = R.anim.rotate_center;
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animationLayout = R.anim.rotate_center_fast;
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animationLayout = R.anim.rotate_center_slow;
            } else {
                animationLayout = R.anim.zoom_out;
            }
        } else if (animation.equalsIgnoreCase("random")) {
            // Each known speed fills the list with six candidates at that speed.
            ArrayList<Integer> animations = new ArrayList<>();

            if(speed.equalsIgnoreCase("speed_normal")) {
                animations.add(R.anim.fade_out);
                animations.add(R.anim.zoom_out);
                animations.add(R.anim.tv_out);
                animations.add(R.anim.rotate_clockwise);
                animations.add(R.anim.rotate_anticlockwise);
                animations.add(R.anim.rotate_center);
            } else if(speed.equalsIgnoreCase("speed_fast")) {
                animations.add(R.anim.fade_out_fast);
                animations.add(R.anim.zoom_out_fast);
                animations.add(R.anim.tv_out_fast);
                animations.add(R.anim.rotate_clockwise_fast);
                animations.add(R.anim.rotate_anticlockwise_fast);
                animations.add(R.anim.rotate_center_fast);
            } else if(speed.equalsIgnoreCase("speed_slow")) {
                animations.add(R.anim.fade_out_slow);
                animations.add(R.anim.zoom_out_slow);
                animations.add(R.anim.tv_out_slow);
                animations.add(R.anim.rotate_clockwise_slow);
                animations.add(R.anim.rotate_anticlockwise_slow);
                animations.add(R.anim.rotate_center_slow);
            } else {
                // For an unrecognised speed the list holds one entry, so the random pick below
                // always yields zoom_out.
                animations.add(R.anim.zoom_out);
            }
            // The list is never empty, so nextInt receives 1 or 6 and returns an index in range,
            // e.g. 0 to 5 for six entries.
            animationLayout = animations.get(new Random().nextInt(animations.size()));
        } else {
            // Any unrecognised animation name previews zoom_out.
            animationLayout = R.anim.zoom_out;
        }

        // The first argument animates this activity in; the second is the exit animation for the
        // screen underneath, which is what the user sees as the preview.
        overridePendingTransition(R.anim.translucent_in, animationLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Handler handler = new Handler();
        // Each resume posts another delayed finish on the main thread, closing the preview 450 ms
        // after it becomes visible.
        handler.postDelayed(this::finish, 450);
    }
}
