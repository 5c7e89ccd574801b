/*
 * Holds one speech recognition result as an Android Parcelable so it can be passed between
 * components. Version, engine, confidence, focus and XML document are fixed at construction.
 * Entry, prompt, search and test modes, timestamp, JSON text, cloud wait delay and session id can
 * be changed through setters. The Parcel constructor and writeToParcel share one field order, so
 * both must change together. The JSON text is kept as a string and parsed only when getJSonObj is
 * called.
 */
package com.iflytek.yd.speech;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViaAsrResultCreator;

public class ViaAsrResult implements Parcelable
{
    /**
     * Android's Parcelable mechanism reads this static field to rebuild instances from a Parcel.
     */
    public static final android.os.Parcelable.Creator CREATOR = new ViaAsrResultCreator();
    public final int mConfidence;
    public String mContent;
    public final int mEngine;
    public final String mFocus;
    public final String mVersion;
    /**
     * Kept as text; an empty value makes getJSonObj return null.
     */
    private String mJsonStr;
    private int mWaitCloudDelay;
    public final String mXmlDoc;
    private int mEntryMode;
    private int mEntryType;
    private int mPromptMode;
    private byte mTextSearchMode;
    private byte mTestMode;
    private String mTimeStamp;
    private String mSessionId;
    private int mResultType;

	/**
	 * Reads the sixteen values in exactly the order writeToParcel writes them; a shifted read
	 * would put, say, the engine into the confidence field. The defaults set first are overwritten
	 * by the last three reads.
	 */
	public ViaAsrResult(Parcel parcel)
	{
	    this.mJsonStr = "";
	    this.mWaitCloudDelay = 0;
	    this.mSessionId = "";
	    mVersion = parcel.readString();
	    mEngine = parcel.readInt();
	    mConfidence = parcel.readInt();
	    mFocus = parcel.readString();
	    mContent = parcel.readString();
	    mXmlDoc = parcel.readString();
	    mEntryMode = parcel.readInt();
	    mEntryType = parcel.readInt();
	    mPromptMode = parcel.readInt();
	    mTextSearchMode = parcel.readByte();
	    mTestMode = parcel.readByte();
	    mTimeStamp = parcel.readString();
	    mResultType = parcel.readInt();
	    mJsonStr = parcel.readString();
	    mWaitCloudDelay = parcel.readInt();
	    mSessionId = parcel.readString();
	}

	/**
	 * Takes confidence before engine, the reverse of the longer constructor, so swapped int
	 * arguments compile silently; all mode and type fields start at zero and strings at empty.
	 */
	public ViaAsrResult(String version, int confidence, int engine, String focus, String content, String xmlDoc)
	{
	    this.mJsonStr = "";
	    this.mWaitCloudDelay = 0;
	    this.mSessionId = "";
	    mVersion = version;
	    mFocus = focus;
	    mConfidence = confidence;
	    mXmlDoc = xmlDoc;
	    mEngine = engine;
	    mContent = content;
	    mEntryMode = 0;
	    mEntryType = 0;
	    mPromptMode = 0;
	    mTextSearchMode = 0;
	    mTestMode = 0;
	    mTimeStamp = "";
	    mResultType = 0;
	    mJsonStr = "";
	    mWaitCloudDelay = 0;
	    mSessionId = "";
	}

	/**
	 * Sets every field but the cloud wait delay and session id, which keep the 0 and empty
	 * defaults above until their setters run.
	 */
	public ViaAsrResult(String version, int engine, int confidence, String focus, String content, String xmlDoc, int entryMode, int entryType, int promptMode,
			byte textSearchMode, byte testMode, String timeStamp, int resultType, String jsonStr) {
		this.mJsonStr = "";
		this.mWaitCloudDelay = 0;
		this.mSessionId = "";
		this.mVersion = version;
		mFocus = focus;
		mConfidence = confidence;
		mXmlDoc = xmlDoc;
		mEngine = engine;
		mContent = content;
		mEntryMode = entryMode;
		mEntryType = entryType;
		mPromptMode = promptMode;
		mTextSearchMode = textSearchMode;
		mTestMode = testMode;
		mTimeStamp = timeStamp;
		mResultType = resultType;
		mJsonStr = jsonStr;
	}

	/**
	 * Zero reports that the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public int getConfidence() {
		return mConfidence;
	}

	public String getContent() {
		return mContent;
	}

	public int getEngine() {
		return mEngine;
	}

	public int getEntryMode() {
		return mEntryMode;
	}

	public int getEntryType() {
		return mEntryType;
	}

	public String getFocus() {
		return mFocus;
	}

	/**
	 * Builds a new JSONObject on each call, so edits to the returned object do not change
	 * mJsonStr. Null or empty text returns null, and so does malformed text, after its stack trace
	 * is printed.
	 */
	public JSONObject getJSonObj() {
		if (!TextUtils.isEmpty(mJsonStr)) {
			
			try {
				return new JSONObject(mJsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getJsonStr() {
		return mJsonStr;
	}

	public int getPromptMode() {
		return mPromptMode;
	}

	public int getResultType() {
		return mResultType;
	}

	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * The byte is widened to int with its sign, so a stored -1 returns -1.
	 */
	public int getTestMode() {
		return mTestMode;
	}

	public byte getTextSearchMode() {
		return mTextSearchMode;
	}

	public String getTimeStamp() {
		return mTimeStamp;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getWaitCloudDelay() {
		return mWaitCloudDelay;
	}

	public String getXmlDoc() {
		return mXmlDoc;
	}

	public void setEntryMode(int entryMode) {
		mEntryMode = entryMode;
	}

	public void setEntryType(int entryType) {
		mEntryType = entryType;
	}

	public void setJsonStr(String jsonStr) {
		mJsonStr = jsonStr;
	}

	public void setPromptMode(int promptMode) {
		mPromptMode = promptMode;
	}

	public void setSessionId(String sessionId) {
		// A null id is ignored and the previous value kept.
		if (sessionId != null)
			mSessionId = sessionId;
	}

	public void setTestMode(byte testMode) {
		mTestMode = testMode;
	}

	public void setTextSearchMode(byte textSearchMode) {
		mTextSearchMode = textSearchMode;
	}

	public void setTimeStamp(String timeStamp) {
		mTimeStamp = timeStamp;
	}

	public void setWaitCloudDelay(int waitCloudDelay) {
		mWaitCloudDelay = waitCloudDelay;
	}

	/**
	 * Lists all sixteen fields, with the XML and JSON text in full.
	 */
	public String toString() {
		return "Ver=" + mVersion + " Confidence=" + mConfidence + " Engine=" + mEngine + " Focus=" + mFocus
				+ " Content=" + mContent + " XML=" + mXmlDoc + " EntryMode=" + mEntryMode + " EntryType=" + mEntryType
				+ " PromptMode=" + mPromptMode + " TextSearchMode=" + (int) mTextSearchMode + " mTestMode="
				+ (int) mTestMode + " mTimeStamp=" + mTimeStamp + " mResultType=" + mResultType + " mJsonStr="
				+ mJsonStr + " WaitCloudDelay=" + mWaitCloudDelay + " mSessionId=" + mSessionId;
	}

	/**
	 * The write order here is the read order of the Parcel constructor; the flags are not used.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mVersion);
		parcel.writeInt(mEngine);
		parcel.writeInt(mConfidence);
		parcel.writeString(mFocus);
		parcel.writeString(mContent);
		parcel.writeString(mXmlDoc);
		parcel.writeInt(mEntryMode);
		parcel.writeInt(mEntryType);
		parcel.writeInt(mPromptMode);
		parcel.writeByte(mTextSearchMode);
		parcel.writeByte(mTestMode);
		parcel.writeString(mTimeStamp);
		parcel.writeInt(mResultType);
		parcel.writeString(mJsonStr);
		parcel.writeInt(mWaitCloudDelay);
		parcel.writeString(mSessionId);
	}
}
