/*
 * A bare RecognitionService: onStartListening, onCancel and onStopListening return at once and
 * never call the listener, so a client gets neither results nor errors from it.
 */
package com.welsaro.screenlock.assist;

import android.content.Intent;
import android.speech.RecognitionService;

/**
 * The recognition service that res/xml/assist_service.xml must name beside the session service.
 * The assistant runs one configured action and listens to no speech, so there is nothing to start,
 * stop or cancel.
 */
public class AssistRecognitionService extends RecognitionService {

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
