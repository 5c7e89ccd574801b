/*
 * Serves image actions from the page. collect_expression and save_pic download a picture into the
 * app folder and register it with the media store, while share_by_android downloads one and opens
 * the system share chooser. Each download runs in an AsyncTask, so exec returns at once and the
 * user learns the outcome through toasts or the chooser, not through the returned result. Both
 * tasks name files with fileSuffix and use the context given to init, which the casts require to
 * be an Activity, and a HomeActivity for sharing. ChoosePhotoListener starts camera or gallery
 * intents and relies on the popup set through setChoosePicPopupWindow.
 */
package com.alrivan.mmp.components;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.alrivan.activity.HomeActivity;
import com.alrivan.components.ChoosePicPopupWindow;
import com.alrivan.mmp.R;
import com.alrivan.mmp.core.componentsManager.Components;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.mmp.core.webcore.BrowserCore;
import com.alrivan.util.CommUtil;
import com.alrivan.util.SysConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImeExtendComponents implements Components {

    private static final String TAG = "ImeExtendComponents";

    private Context mContext;
    private ChoosePicPopupWindow choosePicPopupWindow;
    private BrowserCore browserCore;

    @Override
    public void init(Context context, Object core) {
        // The core is cast to BrowserCore, so init throws ClassCastException for any other core
        // type; onDestroy later destroys it.
        browserCore = (BrowserCore) core;
        mContext = context;
    }

    @Override
    public ComponentsResult exec(String aciton, String args) {
        try {
            // Both save actions expect a JSON object with a download_res_url field, not the array
            // used for sharing.
            if (TextUtils.equals("collect_expression", aciton)) {
                JSONObject jsonObject = new JSONObject(args);
                String downloadUrl = jsonObject.getString("download_res_url");
                new SaveImageTask().execute(downloadUrl);
            } else if (TextUtils.equals("save_pic", aciton)) {
                JSONObject jsonObject = new JSONObject(args);
                new SaveImageTask().execute(jsonObject.getString("download_res_url"));
            } else if (TextUtils.equals("share_by_android", aciton)) {
                JSONArray jsonArray = new JSONArray(args);
                MobclickAgent.onEvent(mContext, "share_by_android_event");
                // Share args are a JSON array and the URL is read from index 3. A shorter array
                // throws, which is logged and answered with the JSON error result.
                String downloadUrl = jsonArray.getString(3);
                new ShareImageTask().execute(downloadUrl);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // Only parse errors and failures raised before a task starts land here; download
            // failures surface later as toasts.
            return new ComponentsResult(JSON_EXCEPTION, "");
        }
        return new ComponentsResult();
    }

    public ChoosePicPopupWindow getChoosePicPopupWindow() {
        return choosePicPopupWindow;
    }

    public void setChoosePicPopupWindow(ChoosePicPopupWindow choosePicPopupWindow) {
        this.choosePicPopupWindow = choosePicPopupWindow;
    }

    @Override
    public void onDestroy() {
        // Tears down the BrowserCore handed to init, not just this component.
        browserCore.destroy();
    }

    /**
     * Returns the text from the last dot onward and rejects it when it contains a slash or
     * backslash. A URL ending in /pic/a.gif gives .gif. A URL ending in .net/pic, with no dot in
     * its path, yields .net/pic, which is rejected. A URL with no dot at all makes substring(-1)
     * throw.
     */
    private static String fileSuffix(String downloadUrl) {
        String suffixe = downloadUrl.substring(downloadUrl.lastIndexOf("."));
        if (suffixe.indexOf('/') >= 0 || suffixe.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("invalid file suffix: " + suffixe);
        }
        return suffixe;
    }

    //点击拍照或选择图片后跳转
    private class ChoosePhotoListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_camera:
                    boolean sdStatus = Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED);
                    if (!sdStatus) {
                        Toast.makeText(mContext, "sd卡不可用，请重新安装sd卡", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean checkFile = CommUtil.checkFile(SysConstants.CAMERAFILEPATH);
                    if (!checkFile) {
                        Toast.makeText(mContext, "拍照上传出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent getImageByCamera = new Intent(
                            "android.media.action.IMAGE_CAPTURE");
                    // The camera writes the full picture to CAMERAFILEPATH, and the result comes
                    // back to the Activity under CAMERACODE.
                    getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(SysConstants.CAMERAFILEPATH)));
                    ((Activity) mContext).startActivityForResult(getImageByCamera, SysConstants.CAMERACODE);
                    break;
                case R.id.tv_choose_pic:
                    boolean status = Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED);
                    if (!status) {
                        Toast.makeText(mContext, "sd卡不可用，请重新安装sd卡", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    boolean fileChecked = CommUtil.checkFile(SysConstants.CAMERAFILEPATH);
                    if (!fileChecked) {
                        Toast.makeText(mContext, "选择图片上传出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent getImage = new Intent(Intent.ACTION_PICK);
                    getImage.setType("image/*");
                    ((Activity) mContext).startActivityForResult(getImage, SysConstants.CHOOSEPICCODE);
                    break;
                case R.id.tv_cancel:
                    // Needs setChoosePicPopupWindow to have been called first, since this class
                    // sets the field nowhere else.
                    choosePicPopupWindow.dismiss();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so the only UI work in the background step is posted to the main looper.
     */
    private class ShareImageTask extends AsyncTask<String, Void, File> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(mContext, "正在分享", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected File doInBackground(String... strings) {
            File file = new File(SysConstants.FILEPATH);
            String downloadUrl = strings[0];
            try {
                if (!file.exists()) {
                    file.mkdirs();
                }
                String suffixe = fileSuffix(downloadUrl);
                // The timestamp and suffix are appended straight to FILEPATH, so the file lands
                // inside that folder only when FILEPATH ends with a separator. Names differ for
                // downloads started in different milliseconds.
                file = new File(SysConstants.FILEPATH + new Date().getTime() + suffixe);
                InputStream inputStream = null;
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect step is limited to 20 seconds; no read timeout is set.
                conn.setConnectTimeout(20 * 1000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    conn.disconnect();
                }
                return file;
            } catch (Exception e) {
                final String result = "分享失败！" + e.getLocalizedMessage();
                // Toast 只能在主线程显示
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // On failure this returns null, and onPostExecute opens no share chooser.
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "通过装逼有声分享一个表情");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((HomeActivity) mContext).startActivityForResult(Intent.createChooser(shareIntent, "通过以下途径推荐给好友"), 1);
        }
    }

    private class SaveImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(mContext, "正在保存", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... strings) {
            File file = null;
            String downloadUrl = strings[0];
            String result = "";
            try {
                file = new File(SysConstants.FILEPATH);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String suffixe = fileSuffix(downloadUrl);
                // fileName also serves as the media store title below.
                String fileName = SysConstants.FILEPATH + new Date().getTime() + suffixe;
                file = new File(fileName);
                InputStream inputStream = null;
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20 * 1000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    conn.disconnect();
                }
                ContentResolver cr = mContext.getContentResolver();
                // insertImage adds the picture to the system gallery, and the scan broadcast makes
                // the saved file itself visible to media scanning.
                MediaStore.Images.Media.insertImage(cr, file.getAbsolutePath(), fileName, null);
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                result = "图片已保存至：" + file.getAbsolutePath();
            } catch (Exception e) {
                // Failures become a message rather than an exception, so onPostExecute always
                // shows a toast with either the saved path or the error.
                result = "保存失败！" + e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }
    }
}
