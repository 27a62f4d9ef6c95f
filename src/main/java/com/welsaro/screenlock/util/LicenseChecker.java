package com.welsaro.screenlock.util;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.k;

public class LicenseChecker implements LicenseCheckerCallback {

    private final static String TAG = "h0";

    private static final byte[] salt = new byte[]
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Guards start and destroy so the checker is built once per started period; it also suppresses
     * results delivered after destroy.
     */
    private boolean started = false;

    private com.welsaro.screenlock.util.LicenseChecker checker = null;

    private Context context = null;

    private ResultListener listener = null;

    private Handler handler = null;

    public interface ResultListener {

        void onLicenseResult(LicenseResult result);
    }

    public enum LicenseResult {
        RESULT_LICENSED,
        RESULT_NOT_LICENSED,
        RESULT_RETRY,
        RESULT_OTHERS,
    }

    /**
     * Keeps only the application context, not the caller's own context.
     */
    public LicenseChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void destroy() {
        if (started && null != checker) {
            checker.m();
            started = false;
        }
    }

    public void start() {
        if (!started && null != context) {
            // If reading ANDROID_ID throws, the error is logged and setup continues with this
            // initial value.
            String deviceId = "";
            try {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ;
            }
            catch (Exception ex) {
                Logger.logDebug(TAG, "init " + ex.getMessage());
            }
            handler = new Handler();
            checker = new com.welsaro.screenlock.util.LicenseChecker(
                    this.context,
                    new k(
                            this.context,
                            new AESObfuscator(salt, context.getPackageName(), deviceId)
                    ),
                    "YOUR_BASE64_LICENSE_PUBLIC_KEY"
            );
            started = true;
        }
    }

    public void checkLicense() {
        // Calls made before start or after destroy do nothing, so no result is posted.
        if (!started || null == checker) {
            return;
        }
        checker.checkAccess(this);
    }

    @Override
    public void a(int i) {
        postResult(LicenseResult.RESULT_LICENSED);
    }

    @Override
    public void b(int i) {
        postResult(LicenseResult.RESULT_OTHERS);
    }

    @Override
    public void c(int i) {
        // Code 561 maps to RESULT_NOT_LICENSED and 291 to RESULT_RETRY; any other code becomes
        // RESULT_OTHERS.
        if (i == 561) {
            postResult(LicenseResult.RESULT_NOT_LICENSED);
        }
        else if (i == 291) {
            postResult(LicenseResult.RESULT_RETRY);
        }
        else {
            postResult(LicenseResult.RESULT_OTHERS);
        }
    }

    /**
     * started and listener are read when the runnable runs, not when it is posted, so a destroy in
     * between suppresses delivery.
     */
    private void postResult(final LicenseResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started && listener != null) {
                    listener.onLicenseResult(result);
                }
            }
        });
    }

    /**
     * May be called before or after start; whichever listener is set at delivery time receives the
     * result.
     */
    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }
}
