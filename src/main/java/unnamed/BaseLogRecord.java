/*
 * Builds one log record as ordered key/value pairs and renders them as text. A subclass supplies
 * the record type through getLogType, and fillParams adds the shared fields: type, package,
 * network type, version and channel. Each getter prefers a non-empty value set in LogConfig and
 * otherwise falls back to the app config in LogStorage or to the context.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseLogRecord {

	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	private Map<String, Object> params;
	protected Context context;
	protected LogStorage env;

	public BaseLogRecord(Context context) {
		this.context = context;
		this.env = LogStorage.getInstance(context);
		this.params = new LinkedHashMap<String, Object>();
	}

	protected String getVersion() {
		if (!TextUtils.isEmpty(LogConfig.getVersionName())) {
			return LogConfig.getVersionName();
		}
		return env.getAppConfig().getVersion();
	}

	protected String getNetworkType() {
		return env.getAppConfig().getApnType().toString();
	}

	protected String getDownloadFrom() {
		if (!TextUtils.isEmpty(LogConfig.getChannel())) {
			return LogConfig.getChannel();
		}
		return env.getAppConfig().getDownloadFromId();
	}

	protected String getPackageName() {
		if (!TextUtils.isEmpty(LogConfig.getPackageName())) {
			return LogConfig.getPackageName();
		}
		return context.getPackageName();
	}

	/**
	 * Returns an empty string instead of throwing if formatting fails.
	 */
	public final String formatTime(long time) {
		String result = "";
		try {
			result = dateFormat.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null keys or values are dropped, so an absent source value leaves that field out of the
	 * output. Putting an existing key replaces its value but keeps its first position in the
	 * LinkedHashMap.
	 */
	public final void putParam(String key, Object value) {
		if (key == null || value == null)
			return;
		params.put(key, value);
	}

	public void fillParams() {
		putParam("type", getLogType());
		putParam("usedapp", getPackageName());
		putParam("apcode", getNetworkType());
		putParam("version", getVersion());
		putParam("df", getDownloadFrom());
	}

	@Override
	public final String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			Object value = params.get(key);
			stringBuilder.append(key).append(":").append(value).append(";");
		}
		return stringBuilder.toString();
	}

	// 获取日志的类型
	protected abstract String getLogType();
}
