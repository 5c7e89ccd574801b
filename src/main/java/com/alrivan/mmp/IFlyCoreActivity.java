/*
 * Serves as a base activity that hosts a BrowserContainer and wires its callbacks during onCreate.
 * A long press on an image opens a save/share popup, and load errors show a reload popup.
 * File-chooser and crop intents are started for a result that is handed back to the browser core,
 * and the back listener first closes whichever popup is open. Save and share each download the
 * long-pressed image URL on an AsyncTask into SysConstants.FILEPATH. Share then opens a chooser
 * with request code 0, and that result deletes the downloaded file. Resume and pause are also
 * reported to Umeng analytics.
 */
package com.alrivan.mmp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.alrivan.components.LoadErrorPopupWindow;
import com.alrivan.components.SavePicPopupWindow;
import com.alrivan.mmp.core.webcore.BrowserContainer;
import com.alrivan.mmp.core.webcore.BrowserCore;
import com.alrivan.mmp.core.webcore.ExternalDownloader;
import com.alrivan.util.LogUtil;
import com.alrivan.util.SysConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public abstract class IFlyCoreActivity extends Activity {
    /**
     * Protected, so a subclass can assign its own container before calling super.onCreate;
     * onCreate only creates one when the field is still null.
     */
    protected BrowserContainer browserContainer;
    /**
     * Created on the first image long press and reused after that.
     */
    private SavePicPopupWindow savePicPopupWindow;
    /**
     * Created on the first load error and reused after that.
     */
    private LoadErrorPopupWindow loadErrorPopupWindow;
    /**
     * Written on the UI thread by the long-click listener and read by both download tasks on their
     * background threads; the tasks take no parameters and use only this field.
     */
    private String imgUrl;
    /**
     * Set by ShareImageTask to the downloaded file and read in its onPostExecute and in
     * onActivityResult for request code 0.
     */
    private File shareFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.i("MainActivity", "onCreate start");
        super.onCreate(savedInstanceState);

        if (browserContainer == null) {
            browserContainer = new BrowserContainer(this);
        }
        // The listener inspects the WebView hit test, so only presses on images bring up the
        // save/share popup.
        browserContainer.getBrowserCore().setOnLongClickListener(
                new SavePicOnLongClickListener());
        // The core supplies both the intent and the request code; onActivityResult hands results
        // for codes 2 to 5 back to the core.
        browserContainer.getBrowserCore().setWebChromeClientListener(
                new BrowserCore.WebChromeClientListener() {
                    @Override
                    public void openFileChooser(Intent intent, int requestCode) {
                        startActivityForResult(intent, requestCode);
                    }

                    @Override
                    public void cropPic(Intent cropIntent, int requestCode) {
                        startActivityForResult(cropIntent, requestCode);
                    }
                });
        // The page's startDownload goes to the system DownloadManager, with the bundle's title
        // and desc on the request.
        browserContainer.setExternalDownloader(new ExternalDownloader() {
            @Override
            public void startDownload(String url, Bundle extraParams) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(extraParams.getString("title"));
                request.setDescription(extraParams.getString("desc"));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            }
        });
        browserContainer.getBrowserCore().setIsAppHandleLoadError(true);
        browserContainer.getBrowserCore().setHandleLoadErrorListener(
                new BrowserCore.HandleLoadErrorListener() {
                    @Override
                    public void handleLoadError() {
                        // The popup is created lazily, and the isShowing check keeps a second
                        // error from showing it again on top of itself.
                        if (loadErrorPopupWindow == null) {
                            loadErrorPopupWindow = new LoadErrorPopupWindow(IFlyCoreActivity.this,
                                    new ReloadListener());
                        }
                        if (!loadErrorPopupWindow.isShowing()) {
                            loadErrorPopupWindow.showAtLocation(browserContainer, Gravity.CENTER, 0, 0);
                        }
                    }
                });
        // Closes at most one popup per back press, save popup first. It returns true only when the
        // save popup was closed: closing the load-error popup still returns false, and so does
        // having nothing open.
        browserContainer.getBrowserCore().setWebViewBackListener(
                new BrowserCore.WebViewBackListener() {
                    @Override
                    public boolean dismissPopupWindow() {
                        boolean dismissed = false;
                        if (savePicPopupWindow != null && savePicPopupWindow.isShowing()) {
                            savePicPopupWindow.dismiss();
                            dismissed = true;
                        } else {
                            if (loadErrorPopupWindow != null && loadErrorPopupWindow.isShowing()) {
                                loadErrorPopupWindow.dismiss();
                            }
                        }
                        return dismissed;
                    }
                });
    }

    /**
     * Delegates to the container, so it only works once browserContainer exists, which means after
     * onCreate unless a subclass set the field.
     */
    protected void loadUrl(String url) {
        browserContainer.loadUrl(url);
    }

    protected void setWebViewBackgroundColor(int color) {
        browserContainer.setWebViewBackgroundColor(color);
    }

    protected void setWebViewLayoutParams(int width, int height) {
        browserContainer.setWebViewLayoutParams(width, height);
    }

    @Override
    protected void onDestroy() {
        // The container is released before the activity's own teardown.
        browserContainer.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent intent) {
        switch (requestCode) {
            // Code 0 is the share chooser started in ShareImageTask, so shareFile names the image
            // downloaded for it. The file is deleted whatever the result code is.
            case SysConstants.SHARECODE:
                shareFile.delete();
                break;
            case SysConstants.CHOOSEPICCODE:
            case SysConstants.CHOOSEPICCODE_FOR_ANDROID_5:
            case SysConstants.CROPIMAGECODE:
            case SysConstants.CROPIMAGECODE_FOR_ANDROID_5:
                // Codes 2 to 5 go back to the browser core unchanged, together with the result
                // code and the data intent.
                browserContainer.getBrowserCore().handleFileChooserActivityResult(requestCode, resultCode, intent);
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        /**
         * 友盟统计
         */
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        /**
         * 友盟统计
         */
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * onPreExecute and onPostExecute show toasts on the UI thread, while doInBackground downloads
     * imgUrl and always returns a non-empty message: a path on success or failure text.
     */
    private class SaveImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(IFlyCoreActivity.this, "正在保存",
                    Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = ""; // 返回值
            try {
                File file = new File(SysConstants.FILEPATH);
                if (!file.exists()) {
                    // Creates the whole directory chain the first time something is saved.
                    file.mkdirs();
                }
                // The extension is everything from the last dot of the URL path's last name. For
                // example, ".../b.png?v=1" gives ".png", and the target becomes FILEPATH + current
                // millis + ".png". A name with no dot gives no extension.
                String path = Uri.parse(imgUrl).getEncodedPath();
                int idx = path.lastIndexOf(".");
                String ext = idx > path.lastIndexOf("/") ? path.substring(idx) : "";
                String fileName = SysConstants.FILEPATH + new Date().getTime()
                        + ext;
                final File imageFile = new File(fileName);

                // 下载网络文件
                int byteRead = 0;
                InputStream inStream = null;
                URL url = new URL(imgUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect timeout is set, to 20 seconds; reading has no timeout.
                conn.setConnectTimeout(20000);
                // Only an HTTP 200 response opens the stream. For any other status inStream stays
                // null, so the read loop throws and the catch reports failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inStream = conn.getInputStream();
                }

                // Copies the body in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[4096];
                FileOutputStream fs = new FileOutputStream(imageFile);
                try {
                    while ((byteRead = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteRead);
                    }
                } finally {
                    fs.close();
                    conn.disconnect();
                }

                // Registers the file in the media store and then asks the media scanner to index
                // its path, so it shows up in gallery apps.
                MediaStore.Images.Media.insertImage(getContentResolver(),
                        imageFile.getAbsolutePath(), fileName, null);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + imageFile.getAbsolutePath())));

                result = "图片已保存至：" + imageFile.getAbsolutePath();
            } catch (Exception e) {
                result = "保存失败！" + e.getLocalizedMessage();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            Toast.makeText(IFlyCoreActivity.this, result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads imgUrl exactly as SaveImageTask does, but keeps the file in shareFile. It returns
     * an empty string on success and error text on failure, which onPostExecute uses to choose
     * between a toast and the share chooser.
     */
    private class ShareImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(IFlyCoreActivity.this, "正在分享",
                    Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = ""; // 返回值
            try {
                // shareFile briefly points at the directory so the directory can be created, and
                // is then reassigned to the target file.
                shareFile = new File(SysConstants.FILEPATH);
                if (!shareFile.exists()) {
                    shareFile.mkdirs();
                }
                // Uses the same last-dot extension rule and millisecond file name as saving.
                String path = Uri.parse(imgUrl).getEncodedPath();
                int idx = path.lastIndexOf(".");
                String ext = idx > path.lastIndexOf("/") ? path.substring(idx) : "";
                shareFile = new File(SysConstants.FILEPATH + new Date().getTime()
                        + ext);

                // 下载网络文件
                int byteRead = 0;
                InputStream inStream = null;
                URL url = new URL(imgUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inStream = conn.getInputStream();
                }

                byte[] buffer = new byte[4096];
                FileOutputStream fs = new FileOutputStream(shareFile);
                try {
                    while ((byteRead = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteRead);
                    }
                } finally {
                    fs.close();
                    conn.disconnect();
                }
            } catch (Exception e) {
                result = "分享失败！" + e.getLocalizedMessage();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // a non-empty result is an error message from the download
            if (!result.isEmpty()) {
                Toast.makeText(IFlyCoreActivity.this, result,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            intent.putExtra(Intent.EXTRA_TEXT, "通过装逼有声分享一个表情");
            intent.putExtra(Intent.EXTRA_TITLE, "标题");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            startActivityForResult(Intent.createChooser(intent, "通过以下途径推荐给好友"), SysConstants.SHARECODE);
        }
    }

    /**
     * Each option dismisses the popup first. Save and share then start a download only when
     * external storage reports MEDIA_MOUNTED, and otherwise show a toast.
     */
    private class SavePicListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_save_pic:
                    savePicPopupWindow.dismiss();
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        // execute gets no arguments; the task reads the URL from the imgUrl field
                        // set by the last long press.
                        new SaveImageTask().execute();
                    } else {
                        Toast.makeText(IFlyCoreActivity.this,
                                "sd卡不可用，请重新安装sd卡", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.tv_share_pic:
                    savePicPopupWindow.dismiss();
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        /**
                         * 友盟统计分享
                         */
                        MobclickAgent.onEvent(IFlyCoreActivity.this,
                                "share_by_android_event");
                        new ShareImageTask().execute();
                    } else {
                        Toast.makeText(IFlyCoreActivity.this,
                                "sd卡不可用，请重新安装sd卡", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.tv_cancel:
                    savePicPopupWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to a click whose view id is rl_reload_content: it closes the error popup and
     * then reloads the current page.
     */
    private class ReloadListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_reload_content:
                    loadErrorPopupWindow.dismiss();
                    browserContainer.getBrowserCore().reload();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Casts the clicked view to WebView, so it must only be registered on the browser core's
     * WebView.
     */
    private class SavePicOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            WebView.HitTestResult result = ((WebView) view).getHitTestResult();
            // The hit test can come back null, in which case the long press is ignored.
            if (null == result)
                return false;
            switch (result.getType()) {
                // Only a plain image, or an image inside a link, shows the popup.
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    if (savePicPopupWindow == null) {
                        savePicPopupWindow = new SavePicPopupWindow(IFlyCoreActivity.this,
                                new SavePicListener());
                    }
                    if (!savePicPopupWindow.isShowing()) {
                        savePicPopupWindow.showAtLocation(browserContainer,
                                Gravity.CENTER, 0, 0);
                    }
                    // The URL is stored after the popup is shown but in the same call, so it is
                    // set before any option can be tapped.
                    imgUrl = result.getExtra();
                    Log.d("ContentValues", "onLongClick: " + imgUrl);
                    break;
                default:
            }
            // Returning false leaves the long click unconsumed, so the WebView's own long-press
            // handling still runs.
            return false;
        }
    }
}
