/*
 * Creates a new AssistSession, bound to this service, for every session the system requests; the
 * args bundle is not used.
 */
package com.welsaro.screenlock.assist;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * The session service that res/xml/assist_service.xml names for SLAssistService: each time the
 * user calls up the assistant it hands out an AssistSession, which runs the configured action.
 */
public class AssistSessionService extends VoiceInteractionSessionService {

    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new AssistSession(this);
    }
}
