/*
 * Sample component that answers page calls with fixed data. exec picks a branch by action name and
 * returns a ComponentsResult, while the toast branch also calls back into the page later through
 * the ComponentsCallBack built in init. init must therefore run before exec, and unknown actions
 * get an empty result.
 */
package com.alrivan.mmp.components;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alrivan.mmp.core.componentsManager.Components;
import com.alrivan.mmp.core.componentsManager.ComponentsCallBack;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 样例
 *
 */
public class DemoComponents implements Components {

    private static final String tag = DemoComponents.class.getSimpleName();

    private Context context;
    private ComponentsCallBack callBack;

    @Override
    public void init(Context context, Object core) {
        this.context = context;
        callBack = new ComponentsCallBack(core);
    }

    @Override
    public ComponentsResult exec(String aciton, String args) {
        Log.d(tag, "exec start, aciton is " + aciton + " ,args is " + args);

        ComponentsResult result = null;
        if ("toast".equals(aciton)) {
            try {
                // Expects args as a JSON array whose first element is the text to show, for
                // example ["hi"]; other shapes throw JSONException and return the JSON error
                // result.
                JSONArray jsonArray = new JSONArray(args);
                String text = jsonArray.getString(0);

                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

                result = new ComponentsResult("OK", "toast show");

                // 弹出提示并设置一个定时任务 3秒后回调 js函数
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.loadJavaScript("onToastSuccess('toast dismiss')");
                        }

                    }
                }, 3000);
            } catch (JSONException e) {
                Log.e(tag, "exec error", e);
                result = new ComponentsResult("JSON error", "");
            }
        } else if ("getDeviceInfo".equals(aciton)) { // 获取设备信息
            JSONObject params = new JSONObject();
            try {
                // Only product, model and Android release are reported here; DeviceInfoComponents
                // answers the same action with screen size and CPU count as well.
                params.put("product", android.os.Build.PRODUCT);
                params.put("model", android.os.Build.MODEL);
                params.put("release", android.os.Build.VERSION.RELEASE);
                result = new ComponentsResult("OK", params);
            } catch (JSONException e) {
                e.printStackTrace();
                result = new ComponentsResult("JSON error", "");
            }

        } else if ("getContactsInfo".equals(aciton)) {
            try {
                String name = "张";
                int sex = 1;
                //校验name sex
                if ("张".equals(name) && 1 == sex) {
                    JSONArray arrayParams = new JSONArray();
                    JSONObject params = new JSONObject();
                    params.put("name", "张三");
                    params.put("sex", "男");
                    params.put("mobile", "10000000003");
                    JSONObject params2 = new JSONObject();
                    params2.put("name", "张四");
                    params2.put("sex", "男");
                    params2.put("mobile", "10000000004");
                    JSONObject params3 = new JSONObject();
                    params3.put("name", "张五");
                    params3.put("sex", "男");
                    params3.put("mobile", "10000000005");

                    arrayParams.put(params);
                    arrayParams.put(params2);
                    arrayParams.put(params3);

                    result = new ComponentsResult("OK", arrayParams);

                    // Returns from inside the try, so the shared return at the end is reached by
                    // this branch only on a JSON error.
                    return result;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                result = new ComponentsResult("JSON error", "");
            }
        } else {
            // js 中上报的日志输出到 logcat
            if ("log".equals(aciton)) {
                Log.e("JavaScript", args);
            }
            result = new ComponentsResult();
        }
        return result;
    }

    @Override
    public void onDestroy() {

    }
}
