/*
 * Bridges page-side logging calls into two native loggers. exec turns the action name into a pair
 * of flags, and saveLog parses the argument array, fills blank fields with the class defaults and
 * writes one operation record to the mobile agent, the BLC logger, or both. init must run before
 * exec because it creates both logger handles from the context. When both targets are used, the
 * mobile agent goes first so the audit id it returns can be attached to the BLC record.
 */
package com.alrivan.mmp.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.base.udata.factory.MobileAgentFactory;
import com.iflytek.base.udata.interfaces.IMobileAgent;
import com.iflytek.log.blc.factory.BlcLoggerFactory;
import com.iflytek.log.blc.interfaces.IBlcLogger;
import com.alrivan.mmp.core.componentsManager.Components;
import com.alrivan.mmp.core.componentsManager.ComponentsCallBack;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * desc:用户行为日志
 *
 */
public class CmccDataUComponents implements Components {

    private static final String tag = CmccDataUComponents.class.getSimpleName();

    /**
     * Fallbacks used by saveLog whenever the matching JSON field is missing or empty; uid has no
     * fallback and is passed through as is.
     */
    private static final String DEFAULT_APPID = "YOUR_BLC_APP_ID";// 网页版默认appid
    private static final String DEFAULT_PKG_NAME = "com.iflytek.lingxiwebapp";// 网页版默认包名
    private static final String DEFAULT_VER_NAME = "1.0.1001";// 网页版默认版本名称
    private static final String DEFAULT_VER_CODE = "1001";// 网页版默认版本号
    private static final String DEFAULT_VER_CHANNEL = "27010000";// 网页版默认渠道号

    private Context context;
    private ComponentsCallBack callBack;
    private IMobileAgent mMobileAgent;
    private IBlcLogger mBlc;

    @Override
    public void init(Context context, Object core) {
        this.context = context;
        callBack = new ComponentsCallBack(core);
        mMobileAgent = MobileAgentFactory.getMobileAgent(context);
        mBlc = BlcLoggerFactory.getLogManager(context.getApplicationContext());
    }

    @Override
    public ComponentsResult exec(String aciton, String args) {
        LogUtil.d(tag, "exec start, aciton is " + aciton + " ,args is " + args);
        // The action decides which targets get the record: addLog both, addCmccLog only the mobile
        // agent, addBlcLog only BLC. Any other action is ignored, and the same empty result comes
        // back whether or not logging succeeded.
        if ("addLog".equals(aciton)) {
            saveLog(args, true, true);
        } else if ("addCmccLog".equals(aciton)) {
            saveLog(args, true, false);
        } else if ("addBlcLog".equals(aciton)) {
            saveLog(args, false, true);
        }
        return new ComponentsResult();
    }

    @Override
    public void onDestroy() {

    }

    private void saveLog(String args, boolean isSaveCmcc, boolean isSaveBlc) {
        try {
            // Only the first object of the argument array is read; an empty or non-array argument
            // throws here and ends in the warning below.
            JSONArray jsonArray = new JSONArray(args);
            JSONObject param = jsonArray.getJSONObject(0);

            String code = param.optString("code");
            // A missing time becomes 0 rather than an error, because optLong falls back to zero.
            long time = param.optLong("time");
            String appId = param.optString("appId");
            if (TextUtils.isEmpty(appId)) {
                appId = DEFAULT_APPID;
            }
            String packageName = param.optString("packageName");
            if (TextUtils.isEmpty(packageName)) {
                packageName = DEFAULT_PKG_NAME;
            }
            String versionName = param.optString("versionName");
            if (TextUtils.isEmpty(versionName)) {
                versionName = DEFAULT_VER_NAME;
            }
            String versionCode = param.optString("versionCode");
            if (TextUtils.isEmpty(versionCode)) {
                versionCode = DEFAULT_VER_CODE;
            }
            String uid = param.optString("uid");
            String channel = param.optString("channel");
            if (TextUtils.isEmpty(channel)) {
                channel = DEFAULT_VER_CHANNEL;
            }
            LogUtil.i(tag, "saveLog, code is " + code + ", time is " + time
                    + " ,appId is " + appId + " ,packageName is " + packageName
                    + " ,versionName is " + versionName + " ,versionCode is " + versionCode
                    + " ,uid is " + uid + " ,channel is " + channel);

            // Stays empty when the mobile agent step is skipped, so addBlcLog records carry an
            // empty audit id.
            String auditId = "";

            // CMCC
            if (isSaveCmcc) {
                mMobileAgent.setPackageName(packageName);
                // versionCode must be a decimal integer here; a value such as 1.0 throws
                // NumberFormatException, which also skips the BLC step that follows.
                mMobileAgent.setVersionInfo(versionName, Integer.parseInt(versionCode));
                mMobileAgent.setBlcUid(uid);
                auditId = mMobileAgent.listenOperation(code, time);
            }
            // BLC
            if (isSaveBlc) {
                mBlc.setAppId(appId);
                mBlc.setPackageName(packageName);
                mBlc.setVersion(versionName, versionCode);
                mBlc.setBlcUid(uid);
                mBlc.setChannel(channel);
                mBlc.appendOperationLog(code, time, auditId);
            }
        } catch (Exception e) {
            Log.w(tag, "saveLog error", e);
        }
    }
}
