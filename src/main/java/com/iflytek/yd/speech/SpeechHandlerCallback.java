package com.iflytek.yd.speech;

/**
 * What ISpeechHandler reports to; no member is called.
 */
public interface SpeechHandlerCallback {
}
