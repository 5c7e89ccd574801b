/*
 * Holds process-wide static settings: app id, package name, version name and code, BLC uid and
 * channel. They are written by the helpers' setters and by initConfig, and read by BaseLogRecord
 * and MobileAgentLogger. Every value starts as null, readers treat an empty value as unset, and
 * there is no synchronization.
 */
package unnamed;

public class LogConfig {

	private static String appId;
	private static String packageName;
	private static String versionName;
	private static String versionCode;
	private static String blcUid;
	private static String channel;
	
	public static String getAppId() {
		return appId;
	}
	public static void setAppId(String appId) {
		LogConfig.appId = appId;
	}
	public static String getPackageName() {
		return packageName;
	}
	public static void setPackageName(String packageName) {
		LogConfig.packageName = packageName;
	}
	public static String getVersionName() {
		return versionName;
	}
	public static void setVersionName(String versionName) {
		LogConfig.versionName = versionName;
	}
	public static String getVersionCode() {
		return versionCode;
	}
	public static void setVersionCode(String versionCode) {
		LogConfig.versionCode = versionCode;
	}
	public static String getBlcUid() {
		return blcUid;
	}
	public static void setBlcUid(String blcUid) {
		LogConfig.blcUid = blcUid;
	}
	public static String getChannel() {
		return channel;
	}
	public static void setChannel(String channel) {
		LogConfig.channel = channel;
	}
}
