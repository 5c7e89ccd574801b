/*
 * Reports device details to the page for the getDeviceInfo action: build product, model and
 * release, default display height and width in pixels, and CPU core count, all packed into one
 * JSON object. It reads context from BaseComponents, so the component must be initialised before
 * exec. Any other action gets an empty result.
 */
package com.alrivan.mmp.components;

import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alrivan.mmp.core.componentsManager.BaseComponents;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.util.CpuUtil;
import com.alrivan.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:设备信息
 *
 */
public class DeviceInfoComponents extends BaseComponents {

    private static final String tag = DeviceInfoComponents.class.getSimpleName();

    /**
     * Created on the first getDeviceInfo call and reused on later ones.
     */
    private CpuUtil mCpuUtil;//CPU工具

    @Override
    public ComponentsResult exec(String aciton, String args) {
        Log.d(tag, "exec start, aciton is " + aciton + " ,args is " + args);

        ComponentsResult result = null;
        if ("getDeviceInfo".equals(aciton)) { // 获取设备信息

            JSONObject params = new JSONObject();
            try {
                params.put("product", android.os.Build.PRODUCT);
                params.put("model", android.os.Build.MODEL);
                params.put("release", android.os.Build.VERSION.RELEASE);

                WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                params.put("screenHeight", display.getHeight());
                params.put("screenWidth", display.getWidth());
                if (mCpuUtil == null) {
                    mCpuUtil = new CpuUtil();
                }
                params.put("cpuCount", mCpuUtil.getCoreCount());

                result = new ComponentsResult("OK", params);
            } catch (JSONException e) {
                LogUtil.w(tag, "getDeviceInfo error", e);
                result = new ComponentsResult("JSON error", "");
            } catch (Exception e) {
                LogUtil.w(tag, "getDeviceInfo error", e);
                result = new ComponentsResult("Error", "");
            }
        } else {
            result = new ComponentsResult();
        }
        return result;
    }

}
