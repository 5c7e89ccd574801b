package com.iflytek.log.blc.interfaces;

/**
 * The SDK's operation logger: TTS and recognition events.
 */
public interface ISdkLogger {

	void appendTtsLog(String opCode, String packageName);

	void appendRecognizeLog(String category, String action, String packageName, String json);
}
