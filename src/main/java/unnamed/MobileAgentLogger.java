/*
 * Lazily creates a singleton around an IMobileAgent from MobileAgentFactory. On creation it copies
 * the package name and version from LogConfig into the agent, so later LogConfig changes to those
 * values do not reach it. Before each recorded operation it pushes the BLC uid.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.base.udata.factory.MobileAgentFactory;
import com.iflytek.base.udata.interfaces.IMobileAgent;
import com.iflytek.yd.log.Logging;

public class MobileAgentLogger {

	private static MobileAgentLogger instance;
	private Context context;
	private IMobileAgent agent;
	private String blcUid = null;

	private MobileAgentLogger(Context context) {
		this.context = context;
		initAgent();
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	public synchronized static MobileAgentLogger getInstance(Context context) {

		if (instance == null) {
			instance = new MobileAgentLogger(context);
		}
		return instance;
	}

	/**
	 * Returns null when the code is null or empty, or when no agent was obtained. Otherwise it
	 * returns the agent's listenOperation result, which callers use as the audit id.
	 */
	public String recordOperation(String cpaCode, long listenTime) {
		String result = null;

		if (null == cpaCode || cpaCode.length() == 0) {
			return result;
		}

		if (agent != null) {
			ensureBlcUid();
			Logging.i("MobileAgentLogger", "listenOperation OK  cpaCode="
					+ cpaCode);
			result = agent.listenOperation(cpaCode, listenTime);
		}

		return result;
	}

	private void initAgent() {

		MobileAgentFactory.setDebugLogging(Logging.isDebugLogging());
		agent = MobileAgentFactory.getMobileAgent(context);
		if (null != agent) {

			if (!TextUtils.isEmpty(LogConfig.getPackageName())) {
				agent.setPackageName(LogConfig.getPackageName());
			}

			// The version is set only when both parts are present. The code must parse as an int;
			// a parse failure is logged and leaves the version unset.
			if (!TextUtils.isEmpty(LogConfig.getVersionName())
					&& !TextUtils.isEmpty(LogConfig.getVersionCode())) {
				try {
					agent.setVersionInfo(LogConfig.getVersionName(),
							Integer.parseInt(LogConfig.getVersionCode()));
				} catch (Exception e) {
					Logging.e("MobileAgentLogger", "", e);
				}
			}
		}
	}

	private void ensureBlcUid() {
		// Re-reads LogConfig on each call until it holds a uid of at least 2 characters. After
		// that the stored uid is never refreshed.
		if (TextUtils.isEmpty(blcUid) || blcUid.length() < 2) {
			blcUid = LogConfig.getBlcUid();
			agent.setBlcUid(blcUid);
		}
	}
}
