/*
 * Hosts the web app in the browser container inherited from IFlyCoreActivity, with a native title
 * bar and a five-entry bottom tab bar. onCreate loads the home page, opens WelcomeActivity on top
 * and picks the WebView cache mode from connectivity. When online it also starts a background
 * version check that posts UPDATE to mHandler. The same handler shows or hides the bottom bar when
 * ResizeLayout reports the window shrinking or growing. A web-client callback keeps the bar, the
 * back button, the tab highlight and the application's home-page flag in step with each URL. Back
 * exits only when two presses land within two seconds.
 */
package com.alrivan.activity;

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
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.alrivan.application.MMPApplication;
import com.alrivan.components.ResizeLayout;
import com.alrivan.mmp.IFlyCoreActivity;
import com.alrivan.mmp.R;
import com.alrivan.mmp.components.ImeExtendComponents;
import com.alrivan.mmp.core.webcore.BrowserCore;
import com.alrivan.util.ConnectionMgr;
import com.alrivan.util.LogUtil;
import com.alrivan.util.SysConstants;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends IFlyCoreActivity implements View.OnClickListener {
    private LinearLayout back;
    private LinearLayout about;
    /**
     * UPDATE comes from checkVersionThread, while BIGGER and SMALLER come from the resize
     * listener. All three share mHandler, so these values must stay distinct.
     */
    private static  final int UPDATE = 0;
    private static  final int BIGGER = 1;
    private static  final int SMALLER = 2;
    private static  final String TAG = "HomeActivity";
    private Handler mHandler = null;
    private MMPApplication application;
    /**
     * Filled by getVersionByGet on the worker thread. updateUrl is also copied into the
     * application, where AboutActivity reads it for its share text.
     */
    private String updateUrl = "";
    private String description = "";

    private LinearLayout bottomLinearLayout;
    private LinearLayout videoLinearLayout;
    private TextView videoTextView;
    private ImageView videoImageView;
    private LinearLayout dtLinearLayout;
    private TextView dtTextView;
    private ImageView dtImageView;
    private LinearLayout homeLinearLayout;
    private TextView homeTextView;
    private ImageView homeImageView;
    private LinearLayout testLinearLayout;
    private TextView testTextView;
    private ImageView testImageView;
    private LinearLayout mineLinearLayout;
    private TextView mineTextView;
    private ImageView mineImageView;

    private ConnectionMgr connectionMgr;
    private ImeExtendComponents ime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MMPApplication) getApplication();

        // browserContainer is used here before any layout is inflated and is only attached to
        // ll_root further down, so it must already exist once super.onCreate returns.
        super.loadUrl("http://h5.webapp.example/zb/home?appid=androidapp1");
        // WelcomeActivity goes on top while the home page loads underneath it.
        startActivity(new Intent(HomeActivity.this,WelcomeActivity.class));
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE:
                        showUpdateDialog();
                        break;
                    case BIGGER:
                        // 键盘关闭了
                        bottomLinearLayout.setVisibility(View.VISIBLE);
                        break;
                    case SMALLER:
                        // 键盘打开了
                        bottomLinearLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // 网络连接
        connectionMgr = new ConnectionMgr(this);
        // Online uses LOAD_DEFAULT, normal HTTP caching, and runs the version check. Offline uses
        // LOAD_CACHE_ELSE_NETWORK so cached pages are served even when stale, and no version check
        // runs.
        if (connectionMgr.isNetworkConnected()) {
            browserContainer.getBrowserCore().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // 检查版本返回
            new checkVersionThread().start();
        } else {
            browserContainer.getBrowserCore().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Toast.makeText(this,"请连接网络", Toast.LENGTH_LONG).show();
        }

        // The input-method component is initialised with the same browser core that it is then
        // registered on.
        ime = new ImeExtendComponents();
        ime.init(this, browserContainer.getBrowserCore());
        browserContainer.getBrowserCore().registerComponents("imeExtendComponents", ime);

        // The content view has to be set before the findViewById calls below. The browser
        // container is then placed inside ll_root.
        setContentView(R.layout.activity_home);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_root);
        linearLayout.addView(browserContainer);

        back = (LinearLayout) findViewById(R.id.ll_title_back);
        back.setOnClickListener(this);
        about = (LinearLayout) findViewById(R.id.ll_about);
        about.setOnClickListener(this);

        bottomLinearLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        videoLinearLayout = (LinearLayout) findViewById(R.id.ll_video);
        videoLinearLayout.setOnClickListener(this);
        // The tags become the "name" value of the analytics event in onClick. The mine tab reports
        // "about". The title back and about views have no tag, so their clicks are not reported.
        videoLinearLayout.setTag("video");
        dtLinearLayout = (LinearLayout) findViewById(R.id.ll_dt);
        dtLinearLayout.setOnClickListener(this);
        dtLinearLayout.setTag("dt");
        homeLinearLayout = (LinearLayout) findViewById(R.id.ll_home);
        homeLinearLayout.setOnClickListener(this);
        homeLinearLayout.setTag("home");
        testLinearLayout = (LinearLayout) findViewById(R.id.ll_test);
        testLinearLayout.setOnClickListener(this);
        testLinearLayout.setTag("test");
        mineLinearLayout = (LinearLayout) findViewById(R.id.ll_mine);
        mineLinearLayout.setOnClickListener(this);
        mineLinearLayout.setTag("about");
        videoTextView = (TextView) findViewById(R.id.tv_video);
        dtTextView = (TextView) findViewById(R.id.tv_dt);
        homeTextView = (TextView) findViewById(R.id.tv_home);
        testTextView = (TextView) findViewById(R.id.tv_test);
        mineTextView = (TextView) findViewById(R.id.tv_mine);
        videoImageView = (ImageView) findViewById(R.id.iv_video);
        dtImageView = (ImageView) findViewById(R.id.iv_dt);
        homeImageView = (ImageView) findViewById(R.id.iv_home);
        testImageView = (ImageView) findViewById(R.id.iv_test);
        mineImageView = (ImageView) findViewById(R.id.iv_mine);

        ResizeLayout rootReszeLayout = (ResizeLayout) findViewById(R.id.rl_root);
        // Any drop in height sends SMALLER, which hides the bar. Every other change, including a
        // change only in width, sends BIGGER, which shows the bar. For example, 1800 to 1000 hides
        // it and 1000 to 1800 shows it. BIGGER shows the bar whatever page is loaded.
        rootReszeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                int change = BIGGER;
                if(h < oldh){
                    change = SMALLER;
                }
                Message msg = new Message();
                msg.what = change;
                mHandler.sendMessage(msg);
            }
        });

        // Each of the four tab URLs counts as a home page: the bar is shown, the back button is
        // hidden and the application flag is set to true. Any other URL does the reverse. The
        // second chain highlights the tab for the matching URL. No URL here selects the mine tab,
        // because that tab opens a separate activity.
        browserContainer.getBrowserCore().setWebClientListener(new BrowserCore.WebClientListener() {
            @Override
            public void isHomePage(String currentUrl) {
                LogUtil.d(TAG,"isHomePage: "+currentUrl);
                if(TextUtils.equals("http://h5.webapp.example/zb/home?appid=androidapp1", currentUrl)
                        || TextUtils.equals("http://h5.webapp.example/game/test?appid=androidapp1", currentUrl)
                        || TextUtils.equals("http://h5.webapp.example/game/biaoqing?appid=androidapp1", currentUrl)
                        || TextUtils.equals("http://h5.webapp.example/game/doutu?appid=androidapp1", currentUrl)){
                    bottomLinearLayout.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the button's space, so the title bar layout
                    // does not shift between pages.
                    back.setVisibility(View.INVISIBLE);
                    application.setHomePage(true);
                }else {
                    bottomLinearLayout.setVisibility(View.GONE);
                    back.setVisibility(View.VISIBLE);
                    application.setHomePage(false);
                }
                if(TextUtils.equals("http://h5.webapp.example/game/biaoqing?appid=androidapp1", currentUrl)){
                    resetBottom();
                    videoTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                    videoImageView.setBackgroundResource(R.mipmap.icon_expression_select);
                }else if(TextUtils.equals("http://h5.webapp.example/game/doutu?appid=androidapp1", currentUrl)){
                    resetBottom();
                    dtTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                    dtImageView.setBackgroundResource(R.mipmap.icon_dt_select);
                }else if(TextUtils.equals("http://h5.webapp.example/zb/home?appid=androidapp1", currentUrl)){
                    resetBottom();
                    homeTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                    homeImageView.setBackgroundResource(R.mipmap.icon_home_select);
                }else if(TextUtils.equals("http://h5.webapp.example/game/test?appid=androidapp1", currentUrl)){
                    resetBottom();
                    testTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                    testImageView.setBackgroundResource(R.mipmap.icon_test_select);
                }
            }
        });
    }

    // 获取当前应用版本号
    private int getCurrentVersion(){
        PackageManager manager;
        PackageInfo info = null;
        manager = this.getPackageManager();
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
     * Same fetch and parse as in AboutActivity. It also stores the download URL in the
     * application, but only after all three keys parse. So if description is missing, the id is
     * returned while the application keeps its old URL.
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
            while ((line = reader.readLine()) != null) {
                jsonData += line;
            }

            in.close();
            reader.close();

            connection.disconnect();
            try {
                JSONObject versionJson = new JSONObject(jsonData);
                id = versionJson.getInt("id");
                updateUrl = versionJson.getString("download_url");
                description = versionJson.getString("description");
                application.setUpdateUrl(updateUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
                // The download URL opens in the main browser container, replacing the current
                // page.
                browserContainer.loadUrl(updateUrl);
                Toast.makeText(HomeActivity.this,"升级中",Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The storage permission request goes out on every start, not only on first creation. Its
     * result comes back through onRequestPermissionsResult.
     */
    @Override
    protected void onStart() {
        // 请求外部存储器写权限
        MPermissions.requestPermissions(this, SysConstants.WRITE_EXTERNAL_STORAGE_CODE, "android.permission.WRITE_EXTERNAL_STORAGE");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOTE: delegate the permission handling to the generated proxy
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @PermissionGrant(SysConstants.WRITE_EXTERNAL_STORAGE_CODE)
    public void requestSdcardSuccess() {

    }

    @PermissionDenied(SysConstants.WRITE_EXTERNAL_STORAGE_CODE)
    public void requestSdcardFailed() {
        Toast.makeText(this,"读取SD卡权限被禁用，上传与保存分享图片等功能无法正常使用",Toast.LENGTH_LONG).show();
    }

    /**
     * Greys all five labels but resets only four icons. The mine icon is never set to a selected
     * state, so it needs no reset.
     */
    private void resetBottom() {
        videoTextView.setTextColor(getResources().getColor(R.color.gray_bottom_tab));
        dtTextView.setTextColor(getResources().getColor(R.color.gray_bottom_tab));
        homeTextView.setTextColor(getResources().getColor(R.color.gray_bottom_tab));
        testTextView.setTextColor(getResources().getColor(R.color.gray_bottom_tab));
        mineTextView.setTextColor(getResources().getColor(R.color.gray_bottom_tab));
        videoImageView.setBackgroundResource(R.mipmap.icon_expression_unselect);
        dtImageView.setBackgroundResource(R.mipmap.icon_dt_unselect);
        homeImageView.setBackgroundResource(R.mipmap.icon_home_unselect);
        testImageView.setBackgroundResource(R.mipmap.icon_test_unselect);
    }

    // 添加页面跳转打点
    @Override
    public void onClick(View v) {
        // The analytics event fires before the switch, and only for tagged views. Untagged clicks
        // are still handled below.
        if(v.getTag() != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", v.getTag().toString());
            MobclickAgent.onEvent(this, "bottom_tab_click", map);
        }
        switch (v.getId()){
            case R.id.ll_title_back:
                // Steps back in the web history rather than leaving the activity.
                browserContainer.getBrowserCore().goBack();
                break;
            case R.id.ll_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.ll_video:
                // Each tab highlights itself at once. isHomePage applies the same highlight again
                // once the page reports its URL.
                loadUrl("http://h5.webapp.example/game/biaoqing?appid=androidapp1");
                resetBottom();
                videoTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                videoImageView.setBackgroundResource(R.mipmap.icon_expression_select);
                break;
            case R.id.ll_dt:
                loadUrl("http://h5.webapp.example/game/doutu?appid=androidapp1");
                resetBottom();
                dtTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                dtImageView.setBackgroundResource(R.mipmap.icon_dt_select);
                break;
            case R.id.ll_home:
                loadUrl("http://h5.webapp.example/zb/home?appid=androidapp1");
                resetBottom();
                homeTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                homeImageView.setBackgroundResource(R.mipmap.icon_home_select);
                break;
            case R.id.ll_test:
                loadUrl("http://h5.webapp.example/game/test?appid=androidapp1");
                resetBottom();
                testTextView.setTextColor(getResources().getColor(R.color.blue_bottom_tab));
                testImageView.setBackgroundResource(R.mipmap.icon_test_select);
                break;
            case R.id.ll_mine:
                startActivity(new Intent(HomeActivity.this, AboutActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Starts at 0, so the first press always shows the toast. Example: a press at t and another at
     * t+1500 ms exits, while one at t+2500 ms shows the toast again and restarts the window.
     */
    private long mPressedTime = 0;
    @Override
    public void onBackPressed() {
        long mNowTime = System.currentTimeMillis();//获取本次按键时间
        if((mNowTime - mPressedTime) > 2000){//比较两次按键时间差
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            mPressedTime = mNowTime;
        }
        else{//退出程序
            finish();
            // After finish, System.exit ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    /**
     * Unlike AboutActivity, only UPDATE is posted. An up-to-date or failed check (id 0) stays
     * silent.
     */
    private class checkVersionThread extends Thread {
        @Override
        public void run() {
            int currentVersion = getCurrentVersion();
            int version = getVersionByGet(SysConstants.GET_VERSION_URL);
            LogUtil.d(TAG, currentVersion + "   " + version);
            if(version > currentVersion){
                Message message = new Message();
                message.what = UPDATE;
                mHandler.sendMessage(message);
            }
            super.run();
        }
    }
}
