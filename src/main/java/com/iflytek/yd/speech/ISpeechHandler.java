/*
 * Declares the operations a speech handler offers: a callback setter, start with an Intent, stop
 * and stopRecording, record-file close and delete, idle and offline queries, and release.
 */
package com.iflytek.yd.speech;

import android.content.Intent;

public interface ISpeechHandler
{
    public abstract void closeRecordFile();

    public abstract void deleteRecordFile();

    public abstract boolean isIdle();

    public abstract boolean isSupportOffLine();

    public abstract void release();

    public abstract void setCallback(SpeechHandlerCallback callback);

    public abstract void start(Intent intent);

    public abstract void startTextSearch(String s, String s1, String s2, String s3);

    public abstract void stop();

    public abstract void stopRecording();
}
