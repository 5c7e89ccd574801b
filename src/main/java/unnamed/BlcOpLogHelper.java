/*
 * Turns TTS and recognition events into op-log entries with an "LX_" code and sends them all
 * through saveCallLog. saveCallLog drops codes that are null or lack the "LX_" prefix, repeats of
 * the same code within 5 seconds, and every event while LogConfigManager disallows upload. In
 * UPLOAD mode it first records the code with MobileAgentLogger to get an audit id. It then hands
 * the entry to OpLogHelper.appendOpLog and increments the send count.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.log.blc.interfaces.ISdkLogger;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class BlcOpLogHelper extends OpLogHelper implements ISdkLogger {

	/**
	 * Static, so the 5-second repeat check spans all helper instances. It holds
	 * SystemClock.elapsedRealtime values, not wall-clock time.
	 */
	private static long lastLogTime = 0;
	private static String lastOpCode = "";
	private MobileAgentLogger agentLogger;

	public BlcOpLogHelper(Context context) {
		super(context);
		// Must come before MobileAgentLogger.getInstance, because the agent copies package name
		// and version from LogConfig only when it is first created.
		initConfig();

		agentLogger = MobileAgentLogger.getInstance(this.context);
	}

	@Override
	public void appendTtsLog(String opCode, String packageName) {
		saveCallLog(opCode, System.currentTimeMillis(), packageName);
	}

	@Override
	public void appendRecognizeLog(String category, String action,
			String packageName, String json) {

		// Builds the OpCodeMap key. For example, category "contacts" with action "send" becomes
		// "contactssend", which maps to LX_100004. "microblog" with a non-empty json becomes
		// "microblogsms". Other combinations keep the bare category.
		String focusAction = category;
		if ("microblog".equals(category)) {

			if (!StringUtil.isEmpty(json)) {
				focusAction = category + "sms";
			}

		} else if ("message".equals(category)) {

			if ("sms".equals(action)) {
				focusAction = category + action;
			}

		} else if ("contacts".equals(category)) {

			if ("send".equals(action) || "create".equals(action)) {
				focusAction = category + action;
			}

		} else if ("app".equals(category)) {

			if ("launch".equals(action) || "search".equals(action)) {
				focusAction = category + action;
			}

		}

		// OpCodeMap returns LX_500004 for any key it does not know, so this code always carries
		// the "LX_" prefix.
		String cpaCode = OpCodeMap.getOpCode(focusAction);
		long timeStamp = System.currentTimeMillis();
		saveCallLog(cpaCode, timeStamp, packageName);
	}

	private void initConfig() {

		LogConfig.setAppId("YOUR_APP_ID");
		LogConfig.setPackageName("com.example.sdk");
		LogConfig.setVersionName("1.0.1189");
		LogConfig.setVersionCode("1189");

	}

	/**
	 * lastOpCode and lastLogTime, shared by every helper, are read and written together under the
	 * class lock.
	 */
	private synchronized void saveCallLog(String opCode, long timeStamp,
			String packageName) {

		Logging.d("BlcOpLogHelper", "saveCallLog");

		if (opCode == null) {
			Logging.d("BlcOpLogHelper", "saveCallLog NULL code");
			return;
		} else if (!opCode.startsWith("LX_")) {
			Logging.d("BlcOpLogHelper", "appendCallLog error :" + opCode);
			return;
		}
		// The window counts from the last accepted entry. A repeat 3 seconds after it is dropped
		// and does not move the window; a repeat 6 seconds after it is accepted.
		synchronized (BlcOpLogHelper.class) {
			if (lastOpCode != null && lastOpCode.equals(opCode)
					&& SystemClock.elapsedRealtime() - lastLogTime < 5000) {
				Logging.d("BlcOpLogHelper", "appendCallLog error time short");
				return;
			}

			// The repeat state is updated before the upload-permission check, so an entry dropped
			// later still starts a new 5-second window.
			lastLogTime = SystemClock.elapsedRealtime();
			lastOpCode = opCode;
		}

		// A null packageName means the event is attributed to the host package.
		String uploadPkg = context.getPackageName();
		if (packageName != null) {
			uploadPkg = packageName;
		}

		if (!LogConfigManager.getInstance(context).isUploadLog()) {
			Logging.d("BlcOpLogHelper", "saveCallLog can not upload log");
			return;
		}

		// In any mode other than UPLOAD the audit id stays null, and no auditKey param is added.
		String auditId = null;
		if (LogConfigManager.getInstance(context).getLogMode() == LogUploadConfig.LogMode.UPLOAD) {
			auditId = agentLogger.recordOperation(opCode, timeStamp);
		} else {
			Logging.d("BlcOpLogHelper", "saveCallLog upload mode is ossp");
		}

		Map<String, String> customParams = new HashMap<String, String>();
		customParams.put("timeStamp", timeStamp + "");
		if (!TextUtils.isEmpty(auditId)) {
			customParams.put("auditKey", auditId);
		}
		super.appendOpLog(opCode, timeStamp, "success", customParams,
				uploadPkg);
		LogConfigManager.getInstance(context).increaseSendLogCount();
	}

}
