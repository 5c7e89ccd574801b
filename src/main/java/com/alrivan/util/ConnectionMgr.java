/*
 * Wraps the system ConnectivityManager. The constructor takes a snapshot of the active network
 * once, and the four getters read only that snapshot. Connect and getCurrentNetworkType query the
 * service again on every call, so a caller that needs fresh availability must build a new
 * instance.
 */
package com.alrivan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionMgr {
    static final String TAG = "ConnectionMgr";

    public static final String FEATURE_ENABLE_MMS = "enableMMS";
    public static final String FEATURE_ENABLE_WAP = "wap";
    public static final String FEATURE_ENABLE_INTERNET = "enableHIPRI";

    private ConnectivityManager mConMgr;
    /**
     * Set only in the constructor and null when no network was active then; in that case the
     * getters return false or null.
     */
    private NetworkInfo mNetworkInfo;

    public ConnectionMgr(Context context) {
        mConMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConMgr.getActiveNetworkInfo();
    }

    /**
     * Requests the high-priority mobile feature on TYPE_MOBILE and returns the service's raw int
     * result unchanged. It is synchronized, so concurrent calls on one instance run one at a time.
     */
    public synchronized int Connect() {
        String feature = FEATURE_ENABLE_INTERNET;
        Log.d(TAG, "connect feature : " + feature);
        int result = mConMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                feature);
        Log.d(TAG, "connect result : " + result);
        return result;
    }

    /**
     * Returns -1 when no network is connected. Otherwise each later connected entry overwrites the
     * earlier one, but once Wi-Fi is recorded the next connected entry stops the loop. For
     * example, the order mobile, Wi-Fi, mobile yields Wi-Fi.
     */
    public int getCurrentNetworkType() {
        int networkType = -1;
        final NetworkInfo[] networkInfos = mConMgr.getAllNetworkInfo();
        if (networkInfos != null && networkInfos.length > 0) {
            for (final NetworkInfo netInfo : networkInfos) {
                if (netInfo.isConnected()) {
                    // a connected Wi-Fi network takes precedence
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        break;
                    }
                    networkType = netInfo.getType();
                }
            }
        }
        return networkType;
    }

    public boolean isNetworkAvailable() {
        return mNetworkInfo != null ? mNetworkInfo.isAvailable() : false;
    }

    public boolean isNetworkConnected() {
        return mNetworkInfo != null ? mNetworkInfo.isConnected() : false;
    }

    public String getNetworkExtraInfo() {
        return mNetworkInfo != null ? mNetworkInfo.getExtraInfo() : null;
    }

    public String getNetworkSubtypeName() {
        return mNetworkInfo != null ? mNetworkInfo.getSubtypeName() : null;
    }

}
