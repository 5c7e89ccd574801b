/*
 * Holds shared constants: endpoint strings, action names, integer codes and file paths under
 * external storage. All are static finals resolved once when the class loads, so later changes to
 * system properties or storage do not affect them.
 */
package com.alrivan.util;

import android.os.Environment;

/**
 * 系统常量表
 */
public class SysConstants {
	/**
	 * The version endpoint can be overridden through the mmp.version.url system property;
	 * otherwise the built-in default applies.
	 */
	public static final String GET_VERSION_URL=System.getProperty("mmp.version.url", "http://203.0.113.10:10086/getVersion");
	public static final String DOWNLOAD_RES_URL="download_res_url";
	/**
	 * Appended as a query string to each homepage address below.
	 */
	private final static String H5APPID="?appid=androidapp1";
	public static final String HOMEPAGE_URL="http://h5.app.example/zb/home"+H5APPID;   //首页
	public static final String HOMEPAGE_TEST_URL="http://h5.app.example/game/test"+H5APPID;   //首页
	public static final String HOMEPAGE_DT_URL="http://h5.app.example/game/doutu"+H5APPID;    //首页，发现
	public static final String HOMEPAGE_VIDEO_URL="http://h5.app.example/game/biaoqing"+H5APPID;   //首页，视频,合并表情
	/**
	 * 其他类型点击事件
	 */
	public static final String ACTION_SHARE_BY_ANDROID = "share_by_android";  //使用android自带的分享功能
	//点击 分享到QQ事件
	public static final String ACTION_SHARE_QQ = "share_qq";
	public static final String APP_ID_SHARE_QQ = "";
	//点击 分享到MM事件
	public static final String ACTION_SHARE_MM = "share_mm";
	//点击 分享到微博事件
	public static final String ACTION_SHARE_WEIBO = "share_weibo";
	public static final String ACTION_SHARE_MM_FRIEND = "share_mm_friend";
	/**  特定事件代号 */
	//收藏点击事件
	public static final String ACTION_DT_SAVE = "collect_expression";
	public static final String ACTION_SAVE_PIC = "save_pic";
	public static final String ACTION_UPLOAD_PIC = "upload_pic";
	public final static String HOMEPAGESAVETOCACHE="save_json_to_cache";
	public final static String HOMEPAGEGETFROMCACHE="get_json_from_cache";
	/**
	 * The codes from 0 to 8 are all distinct, so a returned code matches exactly one of them.
	 */
	public final static int SHARECODE=0;

	public final static int CAMERACODE=1;
	public final static int CHOOSEPICCODE=2;
	public final static int CHOOSEPICCODE_FOR_ANDROID_5=3;
	public final static int CROPIMAGECODE=4;
	public final static int CROPIMAGECODE_FOR_ANDROID_5=5;
	public final static int UPLOADPIC=6;
	public final static int WRITE_EXTERNAL_STORAGE_CODE=7;
	public final static int READ_EXTERNAL_STORAGE_CODE=8;
	/**
	 * Holds the same string as ACTION_UPLOAD_PIC, so a comparison against one also matches the
	 * other.
	 */
	public static final String UPLOAD_PIC="upload_pic";

	/**
	 * Every path below hangs off this root, and FILEPATH is the same string.
	 */
	public final static String ROOTPATH=Environment.getExternalStorageDirectory().toString()+"/iFlyDownloads/";
	public final static String FILEPATH=ROOTPATH;
	public final static String HOMEPAGEFILEPATH=ROOTPATH+"HomePageCache/";
	public final static String CAMERAFILEPATH=ROOTPATH+"UploadPicCache/CameraPicCache.jpg";
	public final static String CROPIMAGEFILEPATH=ROOTPATH+"UploadPicCache/CropPicCache.jpg";

}
