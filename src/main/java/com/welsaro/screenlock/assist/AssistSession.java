/*
 * Handles an assist request when this app is the selected device assistant. On each request it
 * reads the configured assistant item through FloatingButtonActions. It then either starts the
 * block screen service or opens FloatingActionActivity, and afterwards dismisses the session. All
 * work goes through the shared application context from ScreenLockUtils rather than the session's
 * own context.
 */
package com.welsaro.screenlock.assist;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.view.View;

import com.welsaro.screenlock.BlockScreenService;
import com.welsaro.screenlock.FloatingActionActivity;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.FloatingButtonActions;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

public class AssistSession extends VoiceInteractionSession {

    private static final String TAG = AssistSession.class.getSimpleName();

    public AssistSession(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // setUiEnabled exists only from API 26, so older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            setUiEnabled(true);
        }
    }

    @Override
    public View onCreateContentView() {
        return super.onCreateContentView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleAssist(Bundle data, AssistStructure structure,
                               AssistContent content) {
        super.onHandleAssist(data, structure, content);
        BoomMenuItem item = new FloatingButtonActions(ScreenLockUtils.getAppContext()).getAssistantItem();
        // Only an item with custom id 22 starts the block screen; a null item or any other id
        // opens FloatingActionActivity with the fixed codes and a string resource.
        if (item != null && item.getCustomId() == 22) {
            BlockScreenService.startBlockScreen(ScreenLockUtils.getAppContext());
        } else {
            FloatingActionActivity.start(ScreenLockUtils.getAppContext(), 2007, 107L, ScreenLockUtils.getAppContext().getString(R.string.long_press_home_button));
        }
        // From API 23 on, the session is hidden rather than finished; older versions finish it.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            hide();
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            hide();
        } else {
            finish();
        }
    }
}
