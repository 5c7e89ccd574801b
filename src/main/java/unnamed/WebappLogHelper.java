/*
 * Implements IBlcLogger on top of OpLogHelper. appendOperationLog records a successful op-log
 * entry under the LogConfig package name. Each setter copies a non-empty value into the static
 * LogConfig; a null or empty value is logged and ignored, so the previous value stays.
 * triggerUpload forwards to the log sender when there is one.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.log.blc.interfaces.IBlcLogger;
import com.iflytek.yd.log.Logging;

import java.util.HashMap;
import java.util.Map;

public final class WebappLogHelper extends OpLogHelper implements IBlcLogger {

	public WebappLogHelper(Context context) {
		super(context);
	}

	@Override
	public void appendOperationLog(String opCode, long timeStamp, String auditId) {
		Map<String, String> customParams = new HashMap<String, String>();
		// These lowercase keys differ from the "timeStamp" and "auditKey" that BlcOpLogHelper uses
		// for the same values.
		customParams.put("timestamp", timeStamp + "");
		if (!TextUtils.isEmpty(auditId)) {
			customParams.put("auditkey", auditId);
		}
		// The package name is null unless setPackageName or initConfig has stored one.
		super.appendOpLog(opCode, timeStamp, "success", customParams,
				LogConfig.getPackageName());
	}

	@Override
	public void setAppId(String appid) {
		if (TextUtils.isEmpty(appid)) {
			Logging.d("WebappLogHelper", "setAppId appid is empty");
			return;
		}
		LogConfig.setAppId(appid);
	}

	@Override
	public void triggerUpload() {
		if (getLogSender() != null) {
			Logging.d("WebappLogHelper", "triggerUpload");
			getLogSender().triggerUpload();
		}
	}

	@Override
	public void setPackageName(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			Logging.d("WebappLogHelper", "setPackageName packageName is empty");
			return;
		}
		LogConfig.setPackageName(packageName);
	}

	@Override
	public void setVersion(String versionName, String versionCode) {
		// Both parts are required; the code is later parsed as an int by MobileAgentLogger.
		if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(versionCode)) {
			Logging.d("WebappLogHelper", "setVersion versionName or versionCode is empty");
			return;
		}
		LogConfig.setVersionName(versionName);
		LogConfig.setVersionCode(versionCode);
	}

	@Override
	public void setBlcUid(String uid) {
		if (TextUtils.isEmpty(uid)) {
			Logging.d("WebappLogHelper", "setBlcUid is empty");
			return;
		}
		// MobileAgentLogger picks this up on its next recorded operation if it does not yet hold a
		// uid of at least 2 characters.
		LogConfig.setBlcUid(uid);
	}

	@Override
	public void setChannel(String channel) {
		if (TextUtils.isEmpty(channel)) {
			Logging.d("WebappLogHelper", "setChannel is empty");
			return;
		}
		LogConfig.setChannel(channel);
	}

}
