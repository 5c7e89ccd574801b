/*
 * Shows the app's version, shares a link through the system chooser, and checks for updates on
 * request. A click on the check-update view starts checkVersionThread. That thread compares the
 * installed versionCode with the "id" from a JSON endpoint and posts UPDATE or ISNEW to mHandler,
 * which runs on the UI thread. The worker fills updateUrl and description before it posts, and
 * showUpdateDialog reads them. Accepting the dialog swaps the content panel for a WebView that
 * loads the download URL, and onBackPressed swaps it back before it ever leaves the screen.
 */
package com.alrivan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivan.application.MMPApplication;
import com.alrivan.mmp.R;
import com.alrivan.util.LogUtil;
import com.alrivan.util.SysConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity implements View.OnClickListener {
    private TextView checkUpdate;
    private TextView versionName;
    private TextView recommend;
    private LinearLayout back;
    /**
     * Message codes from checkVersionThread: UPDATE when the server id is above the installed
     * versionCode, ISNEW when it is not above it but is non-zero.
     */
    private static  final int UPDATE = 0;
    private static  final int ISNEW = 1;
    private static  final String TAG = "AboutActivity";
    /**
     * The Handler is built in onCreate on the main thread, so handleMessage runs there even though
     * the messages come from the worker thread. Clicks only arrive after onCreate, so the handler
     * exists before any thread can use it.
     */
    private Handler mHandler = null;
    private MMPApplication application;
    /**
     * Written by getVersionByGet on the worker thread and read by showUpdateDialog. They keep
     * their old values whenever a parse fails.
     */
    private String updateUrl = "";
    private String description = "";
    private WebView updateWebView;
    private RelativeLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        application = (MMPApplication) getApplication();
        back = (LinearLayout) findViewById(R.id.ll_title_back);
        back.setOnClickListener(this);
        content = (RelativeLayout) findViewById(R.id.rl_about_content);
        versionName = (TextView) findViewById(R.id.tv_version_name);
        recommend = (TextView) findViewById(R.id.tv_recommend);
        recommend.setOnClickListener(this);
        checkUpdate = (TextView) findViewById(R.id.tv_check_update);
        checkUpdate.setOnClickListener(this);

        updateWebView = (WebView) findViewById(R.id.wv_update);

        PackageManager manager = this.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The label shows versionName, the readable string, while the update check compares the
        // integer versionCode instead.
        versionName.setText("版本：" + packageInfo.versionName);

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == UPDATE){
                    showUpdateDialog();
                }else if(ISNEW == msg.what){
                    Toast.makeText(AboutActivity.this,"当前已是最新版本", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };
    }

    // 获取当前应用版本号
    private int getCurrentVersion(){
        PackageManager manager;
        PackageInfo info = null;
        manager = this.getPackageManager();
        // Stays 0 if the package lookup fails, so any positive server id would then count as
        // newer.
        int vision = 0;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            vision = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vision;
    }

    /**
     * Does a blocking GET, joins the body into one string and parses a JSON object with id,
     * download_url and description. Any malformed URL, I/O or JSON error is caught and leaves the
     * id at 0, which checkVersionThread treats as no answer. It is only called from
     * checkVersionThread, which keeps the blocking read off the UI thread.
     */
    public int getVersionByGet(String versionPath) {
        int id=0;
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(versionPath);
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String jsonData = "";

            String line = "";
            // readLine drops the line terminators. JSON needs no line breaks between tokens, so
            // the joined text still parses.
            while ((line = reader.readLine()) != null) {
                jsonData += line;
            }

            in.close();
            reader.close();

            connection.disconnect();
            try {
                JSONObject versionJson = new JSONObject(jsonData);
                // The keys are read in order. If id parses but a later key is missing, the
                // non-zero id is still returned while updateUrl or description keep their previous
                // values.
                id = versionJson.getInt("id");
                updateUrl = versionJson.getString("download_url");
                description = versionJson.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This covers the exception paths that skip the disconnect inside the try block.
            if (connection != null) connection.disconnect();
        }
        return id;
    }

    private void showUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description);
        builder.setTitle("升级");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This visibility swap is the state that onBackPressed checks to decide whether
                // back closes the WebView or the activity.
                content.setVisibility(View.GONE);
                updateWebView.setVisibility(View.VISIBLE);
                updateWebView.loadUrl(updateUrl);
                Toast.makeText(AboutActivity.this, "升级中", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_title_back:
                this.onBackPressed();
                break;
            case R.id.tv_recommend:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                // The share text is only added when the application holds a non-empty update URL,
                // which HomeActivity stores after a successful version check. Otherwise only the
                // subject is sent.
                if(!TextUtils.isEmpty(application.getUpdateUrl())){
                    intent.putExtra(Intent.EXTRA_TEXT, "装逼有声:"+application.getUpdateUrl());
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivityForResult(Intent.createChooser(intent, "通过以下途径推荐给好友"), SysConstants.SHARECODE);
                break;
            case R.id.tv_check_update:
                Toast.makeText(this, "检查更新中", Toast.LENGTH_SHORT).show();
                // Each click starts a new thread, so quick repeated clicks run parallel checks,
                // and each one may post its own message.
                new checkVersionThread().start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the download page is shown, back returns to the about panel instead of finishing
        // the activity.
        if(updateWebView.getVisibility() == View.VISIBLE){
            updateWebView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Example: with installed 5, a server id of 6 posts UPDATE, and 5 or 3 posts ISNEW. An id of
     * 0, from a failed request, posts nothing, so the user only sees the checking toast.
     */
    private class checkVersionThread extends Thread {
        @Override
        public void run() {
            int currentVersion = getCurrentVersion();
            int version = getVersionByGet(SysConstants.GET_VERSION_URL);
            LogUtil.d(TAG, currentVersion + "   " + version);
            Message message = new Message();
            if(version > currentVersion){
                message.what = UPDATE;
                mHandler.sendMessage(message);
            }else if(version != 0){
                message.what = ISNEW;
                mHandler.sendMessage(message);
            }
            super.run();
        }
    }

}
