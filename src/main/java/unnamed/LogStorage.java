package unnamed;

import android.content.Context;

import com.iflytek.yd.business.AppConfig;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * The log SDK's environment, made once per process: the app config and the proxy settings.
 */
public class LogStorage {

	private static LogStorage instance;
	private AppConfig appConfig;
	private ProxyConfig proxyConfig;

	private LogStorage(Context context) {
		// Made here, so the settings exist before LogConfigManager reads them.
		SettingStore.init(context);
		appConfig = new AppConfig(context);
		proxyConfig = new ProxyConfig(context);
	}

	public static synchronized LogStorage getInstance(Context context) {
		if (instance == null) {
			instance = new LogStorage(context.getApplicationContext());
		}
		return instance;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	/** The same AppConfig as getAppConfig. */
	public AppConfig getConfig() {
		return appConfig;
	}

	public HttpHost getHttpHost() {
		return proxyConfig.getProxyHost();
	}

	public UsernamePasswordCredentials getUserPasswordCred() {
		return proxyConfig.getProxyCredentials();
	}
}
