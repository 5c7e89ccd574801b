package com.iflytek.yd.business;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * The app and device values that go into the base node of every log request.
 */
public class AppConfig {

	private Context context;
	private String blcAppId;

	public AppConfig(Context context) {
		this.context = context;
	}

	public void setBlcAppId(String blcAppId) {
		this.blcAppId = blcAppId;
	}

	public String getBlcAid() {
		return blcAppId;
	}

	public String getIMSI() {
		return phoneId(true);
	}

	public String getIMEI() {
		return phoneId(false);
	}

	// Needs READ_PHONE_STATE, which the app does not ask for; without it the id is empty.
	private String phoneId(boolean imsi) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = imsi ? tm.getSubscriberId() : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/** The calling app: its package name. */
	public String getCaller() {
		return context.getPackageName();
	}

	public String getOSID() {
		return "Android" + Build.VERSION.RELEASE;
	}

	public String getUserAgent() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** A new request id for each request that brings none of its own. */
	public String getSid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The uid the log config server gave last (LogConfigManager keeps it). */
	public String getUid() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("com.iflytek.cmccUID_CACHE", "");
	}

	/** The channel the app was downloaded from: the manifest's UMENG_CHANNEL meta-data. */
	public String getDownloadFromId() {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object channel = meta == null ? null : meta.get("UMENG_CHANNEL");
			return channel == null ? "" : channel.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The network kind: "wifi", the APN name of a mobile network (e.g. "cmnet", else "mobile"), or "none". */
	public String getApnType() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null) {
			return "none";
		}
		String kind = ni.getType() == ConnectivityManager.TYPE_MOBILE ? ni.getExtraInfo() : ni.getTypeName();
		return kind == null ? "mobile" : kind.toLowerCase(Locale.ENGLISH);
	}
}
