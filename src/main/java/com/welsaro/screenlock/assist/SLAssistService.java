/*
 * Registers the app as a voice interaction service so the system can route assist requests to it.
 * isAssistActive asks the system whether this component is the currently selected assistant.
 * attachBaseContext and onCreate each fill ScreenLockUtils' shared application context if it is
 * still unset. That context is what AssistSession and isAssistActive read. The other overrides
 * only delegate to the superclass.
 */
package com.welsaro.screenlock.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.voice.VoiceInteractionService;

import com.welsaro.screenlock.util.ScreenLockUtils;

public class SLAssistService extends VoiceInteractionService {

    private static final String TAG = SLAssistService.class.getSimpleName();

    public static boolean isAssistActive() {
        // The component is matched under the com.welsaro.screenlockpaid package, with the class
        // name in the com.welsaro.screenlock.assist package.
        return VoiceInteractionService.isActiveService(ScreenLockUtils.getAppContext(), new ComponentName("com.welsaro.screenlockpaid", "com.welsaro.screenlock.assist.SLAssistService"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The shared context is set only when absent, so a value set earlier elsewhere is kept;
        // getApplicationContext is called only once a base context exists.
        if (ScreenLockUtils.getAppContext() == null) {
            Context context = getBaseContext();
            if (context != null) {
                ScreenLockUtils.setAppContext(getApplicationContext());
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public void onCreate() {
        super.onCreate();
        // Repeats the check from attachBaseContext, so the shared context is present by the time
        // the service is created even if it was cleared in between.
        if (ScreenLockUtils.getAppContext() == null) {
            Context context = getBaseContext();
            if (context != null) {
                ScreenLockUtils.setAppContext(getApplicationContext());
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onReady() {
        super.onReady();
    }

    public void setDisabledShowContext(int flags) {
        super.setDisabledShowContext(flags);
    }
}
