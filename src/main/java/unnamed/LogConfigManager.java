/*
 * Decides whether logs may be uploaded, using a daily upload limit and mode fetched from a server
 * and cached in settings. The constructor wires an uploader to configListener and httpContext and
 * restores the cached values. checkLogConfig starts a fetch when DateCompare reports that the last
 * fetch time differs from now. configListener then stores a successful result through saveConfig,
 * which stamps the fetch time. isUploadLog compares the send count, raised by
 * increaseSendLogCount, against the limit; after construction, writes to configInfo and
 * sendLogCount go through lock.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.yd.business.OperationInfo;
import com.iflytek.yd.http.interfaces.HttpContext;
import com.iflytek.yd.log.Logging;

import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * 日志上传配置管理
 */
public class LogConfigManager {

    /**
     * Stays unchanged after a failed fetch, so the next check tries to fetch again.
     */
    private long lastGetConfigTime = 0;// 上次getConfig时间
    /**
     * Zero means no fetch is outstanding; it is set from getLogConfig and cleared only when
     * configListener receives a result carrying the same id.
     */
    private long runningRequestId = 0;// 正在运行的reqID

    private static LogConfigManager instance;
    private Context context;
    private Object lock = new Object();
    private SettingStore preferences;

    private int sendLogCount = 0;

    private LogApi requestManager;
    private LogUploadConfig configInfo;
    private LogStorage httpConfig;

    public LogConfigManager(Context ctx) {
        this.context = ctx;
        httpConfig = LogStorage.getInstance(this.context);
        httpConfig.getConfig().setBlcAppId("YOUR_BLC_APP_ID");
        preferences = SettingStore.getInstance();
        String url = ServerUrls.getTestUrl();
        url = url + "?c=9001";
        // configListener and httpContext are field initializers, which run before this constructor
        // body, so they are already set when passed here.
        requestManager = UploaderFactory.create(configListener, httpContext, httpConfig.getConfig(), url);
        // Created before loadCacheConfig so that the cached uid, limit and mode land in it.
        configInfo = new LogUploadConfig();
        loadCacheConfig();
        Logging.d("BlcLogConfigManager", "BlcLogConfigManager URL = " + url);
    }

    /**
     * The first caller's context is kept; contexts passed later are ignored.
     */
    public static LogConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogConfigManager(context);
        }
        return instance;
    }

    /**
     * 一天获取一次日志配置
     */
    public void checkLogConfig() {
        Date now = new Date(System.currentTimeMillis());
        Date last = new Date(lastGetConfigTime);
        int compare = DateCompare.compareDates(last, now);
        if (compare != 0) {// 超过一天,重新获取配置
            // Clearing the config and the send count first means isUploadLog refuses uploads until
            // the new config arrives; a fetch already running is not started twice.
            clearLogConfig();
            resetSendLogCount();
            if (runningRequestId == 0) {
                runningRequestId = requestManager.getLogConfig();
            } else {
                Logging.i("BlcLogConfigManager", "checkLogConfig is running.");
            }
        } else {
            Logging.i("BlcLogConfigManager", "checkLogConfig not get interval < ONE_DAY");
        }
    }

    /**
     * @return 解析后的配置信息
     */
    public LogUploadConfig getLogConfig() {
        synchronized (lock) {
            Date now = new Date(System.currentTimeMillis());
            Date last = new Date(lastGetConfigTime);
            int compare = DateCompare.compareDates(last, now);
            // A stale config is dropped on read as well, so callers get null rather than the
            // previous period's limits.
            if (compare != 0) {
                clearLogConfig();
            }
            return configInfo;
        }
    }

    /**
     * 自增发送日志 次数
     */
    public void increaseSendLogCount() {
        synchronized (lock) {
            sendLogCount++;
            // Persisted on every increment so the count survives restarts; loadCacheConfig reads
            // it back.
            preferences.setIntSetting("com.iflytek.cmccSEND_LOG_COUNT", sendLogCount);
        }
    }

    /**
     * 重置发送日志次数
     */
    private void resetSendLogCount() {
        synchronized (lock) {
            sendLogCount = 0;
            preferences.setIntSetting("com.iflytek.cmccSEND_LOG_COUNT", 0);
        }
    }

    /**
     * 清除缓存的日志配置
     */
    private void clearLogConfig() {
        synchronized (lock) {
            configInfo = null;
            // These stored values match loadCacheConfig's fallbacks: limit 0 and mode 1.
            preferences.setIntSetting("com.iflytek.cmccLAST_GET_LOG_LIMIT", 0);
            preferences.setIntSetting("com.iflytek.cmccLAST_GET_LOG_MODE", 1);
        }
    }

    public boolean isUploadLog() {
        boolean uploadflag = false;
        LogUploadConfig configInfo = getLogConfig();
        // With no config, this requests one and refuses the upload for now.
        if (configInfo == null) {
            Logging.d("BlcLogConfigManager", "isUploadLog log config info is null");
            checkLogConfig();
        } else {
            try {
                int dayMaxUpCount = configInfo.getLogLimit();
                // With a limit of 5, counts 0 to 4 allow an upload and 5 refuses it; a limit of 0,
                // the cached default, refuses every upload.
                if (sendLogCount >= dayMaxUpCount) {
                    Logging.d("BlcLogConfigManager", "isUploadLog upload count >= max count");
                } else {
                    uploadflag = true;
                }
            } catch (Exception e) {
                Logging.e("BlcLogConfigManager", "", e);
            }
        }
        return uploadflag;
    }

    public int getLogMode() {
        // Reads configInfo once, without the lock. 1 is the same default mode that
        // clearLogConfig stores.
        LogUploadConfig configInfo = this.configInfo;
        if (configInfo != null) {
            return configInfo.getLogMode();
        } else {
            return 1;
        }
    }

    private ResultListener configListener = new ResultListener() {
        @Override
        public void onOperationResult(int error, OperationInfo result, long reqId, int requestType) {
            Logging.w("BlcLogConfigManager", "onResult = " + result + " error = " + error);
            // Results for any other request id are logged and ignored, leaving runningRequestId
            // untouched.
            if (reqId == runningRequestId) {
                runningRequestId = 0;
                if (result != null && result instanceof LogUploadConfig) {
                    // 获取配置信息成功
                    Logging.d("BlcLogConfigManager", "mBlcListener getLogConfig success");

                    try {
                        // Swapping and saving under lock lets getLogConfig see the new config and
                        // its fetch time together.
                        synchronized (LogConfigManager.this.lock) {
                            LogConfigManager.this.configInfo = (LogUploadConfig) result;
                            saveConfig(configInfo);
                        }
                    } catch (Exception e) {
                        Logging.e("BlcLogConfigManager", "", e);
                    }
                } else {
                    // 获取配置信息失败
                    Logging.e("BlcLogConfigManager", "mBlcListener getRunConfig error code=" + error);
                }
            } else {
                Logging.d("BlcLogConfigManager", "On result null code = " + error + " " + result);
            }
        }

    };

    /**
     * Supplies the uploader with this manager's context and with the host and credentials that
     * LogStorage holds.
     */
    private HttpContext httpContext = new HttpContext() {

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public HttpHost getHttpHost() {
            return httpConfig.getHttpHost();
        }

        @Override
        public UsernamePasswordCredentials getUserPasswordCred() {
            return httpConfig.getUserPasswordCred();
        }

    };

    private void saveConfig(LogUploadConfig configInfo) {
        // Stamped only on success, which lets checkLogConfig skip fetching until DateCompare
        // reports a difference.
        lastGetConfigTime = System.currentTimeMillis();
        preferences.setLongSetting("com.iflytek.cmccLAST_GET_LOG_CONFIG_TIME", lastGetConfigTime);

        try {
            // An empty uid leaves both the cached uid and LogConfig's uid unchanged.
            if (!TextUtils.isEmpty(configInfo.getUid())) {
                Logging.d("BlcLogConfigManager", "config uid = " + configInfo.getUid());
                preferences.setStringSetting("com.iflytek.cmccUID_CACHE", configInfo.getUid());
                LogConfig.setBlcUid(configInfo.getUid());
            }

            Logging.d("BlcLogConfigManager", "config loglimit = " + configInfo.getLogLimit());
            Logging.d("BlcLogConfigManager", "config logmode = " + configInfo.getLogMode());
            preferences.setIntSetting("com.iflytek.cmccLAST_GET_LOG_LIMIT", configInfo.getLogLimit());
            preferences.setIntSetting("com.iflytek.cmccLAST_GET_LOG_MODE", configInfo.getLogMode());
        } catch (Exception e) {
            Logging.e("BlcLogConfigManager", "", e);
        }
    }

    /**
     * 从持久化中读取缓存信息
     */
    private void loadCacheConfig() {
        lastGetConfigTime = preferences.getLongSetting("com.iflytek.cmccLAST_GET_LOG_CONFIG_TIME");
        // A stored time ahead of the clock, as after the device clock is set back, is clamped to
        // now and treated as a fresh fetch.
        if (lastGetConfigTime > System.currentTimeMillis()) {
            Logging.d("BlcLogConfigManager", "loadCacheConfig date error,reset to now.");
            lastGetConfigTime = System.currentTimeMillis();
        }
        sendLogCount = preferences.getIntSetting("com.iflytek.cmccSEND_LOG_COUNT", 0);
        // Always true here, since the constructor creates configInfo first; the cached limit
        // defaults to 0 and the mode to 1.
        if (configInfo != null) {
            String uid = preferences.getStringSetting("com.iflytek.cmccUID_CACHE");
            configInfo.setUid(uid);
            int limit = preferences.getIntSetting("com.iflytek.cmccLAST_GET_LOG_LIMIT", 0);
            int logmode = preferences.getIntSetting("com.iflytek.cmccLAST_GET_LOG_MODE", 1);
            configInfo.setLogLimit(limit);
            configInfo.setLogMode(logmode);
        }
    }
}
