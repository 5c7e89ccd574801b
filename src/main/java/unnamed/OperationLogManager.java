/*
 * Buffers op-log lines in memory, flushes them to a file in the app files directory, and uploads
 * the file's top lines, all on a dedicated HandlerThread. The constructor posts MSG_INIT, which
 * creates the LogFile and the uploader. addLog flushes once 5 lines are pending and schedules an
 * upload 3 seconds later. An upload flushes, skips if a request is in flight, reads up to 2000 top
 * lines, then sends them and records the count and request id. The result comes back as
 * MSG_GET_RESULT, which deletes the sent lines on success and clears the in-flight state either
 * way.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.iflytek.yd.business.OperationInfo;
import com.iflytek.yd.http.interfaces.HttpContext;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.log.LoggingTime;

import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

public class OperationLogManager {
	/**
	 * Runs on the handler thread, which serializes the file and upload steps. pendingLogs is also
	 * touched from caller threads and so has its own lock.
	 */
	final class LogHandler extends Handler {
		
		public LogHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// Any non-init message is discarded, not requeued, while the uploader is still null.
			if (msg.what != MSG_INIT && uploader == null) {
				Logging.e(TAG, "Initing. not deal msg:"+msg);
				return;
			}

			switch (msg.what) {
			case MSG_INIT:
				onMsgInit();
				break;
			case MSG_UPLOAD_LOG:
				Logging.d(TAG, "MSG_UPLOAD_LOG");
				onMsgUploadLog();
				break;
			case MSG_FLUSH_OP_LOG:
				Logging.d(TAG, "MSG_FLUSH_OP_LOG");
				onMsgFlushOpLog();
				break;
			// Shares the upload path; it differs only in being scheduled by triggerUpload.
			case MSG_TRIGGER_UPLOAD:
				Logging.d(TAG, "MSG_TRIGGER_UPLOAD");
				onMsgUploadLog();
				break;
			case MSG_GET_RESULT:
				Logging.d(TAG, "MSG_GET_RESULT");
				onGetResult(msg);
				break;
			default:
				Logging.e(TAG, "error msg:"+msg);
				break;
			}
		}
	}

	private static final String TAG = "OperationLogManager";
	private static final String FILE_NAME = "lingxi_sdk_op.log";
	
	private static final int MSG_INIT = 0;
	private static final int MSG_UPLOAD_LOG = 1;
	private static final int MSG_FLUSH_OP_LOG = 2;
	private static final int MSG_TRIGGER_UPLOAD = 3;	
	private static final int MSG_GET_RESULT = 4;
	
	/**
	 * A flush is requested once this many lines are buffered.
	 */
	private static final int MAX_OP_COUNT = 5;		//暂存的最多操作数
	/**
	 * Once the file holds more lines than this, it is cut by half of this value; it also caps the
	 * lines read per upload.
	 */
	private static final int MAX_SAVE_LINES = 2000;	//最大保存日志数
	
	//运行环境相关
	private Context context;
	private LogStorage env;
	private String filesDir;

		
	private Looper looper;
	private LogHandler handler;

	private LogFile logFile;
	private ArrayList<String> pendingLogs;
	
	private LogApi uploader;
	
	//请求结果回调
	private ResultListener resultListener = new ResultListener() {
		@Override
		public void onOperationResult(int errorCode, OperationInfo result, long requestId, int requestType) {
			Message msg = handler.obtainMessage();
			msg.what = MSG_GET_RESULT;
			msg.obj = result;
			msg.arg1 = errorCode;
			handler.sendMessage(msg);
		}	
	};
	
	//发送请求者回调
	private HttpContext httpContext = new HttpContext() {
		
		@Override
		public Context getContext() {
			return context;
		}
		
		@Override
		public HttpHost getHttpHost() {
			return env.getHttpHost();
		}
		
		@Override
		public UsernamePasswordCredentials getUserPasswordCred() {
			return env.getUserPasswordCred();
		}
	};
	
	public OperationLogManager(Context context, LogStorage env) {
		this.context = context.getApplicationContext();
		this.env = env;
		filesDir = context.getFilesDir().getAbsolutePath();
		
		//初始化消息线程
		final HandlerThread thread = new HandlerThread("OperationLogManager", 2);
		thread.start();
		looper = thread.getLooper();
		handler = new LogHandler(looper);
		pendingLogs = new ArrayList<String>();
		
		//触发异步初始化
		handler.sendMessage(handler.obtainMessage(MSG_INIT));
	}
	
	/**
	 * Each call also writes the line to a custom log through Logging. For example, the 5th
	 * buffered line posts a flush. Every call queues another delayed upload without removing
	 * earlier ones; the in-flight check in onMsgUploadLog stops overlapping sends.
	 */
	public void addLog(String logContent) {
		Logging.saveCustomLog("/" + FILE_NAME, logContent);
		synchronized (pendingLogs) {
			pendingLogs.add(logContent);
			if (pendingLogs.size() >= MAX_OP_COUNT) {
				handler.sendEmptyMessage(MSG_FLUSH_OP_LOG);
			}
			handler.sendEmptyMessageDelayed(MSG_UPLOAD_LOG, 3000);
		}
	}
	
	public void triggerUpload() {
		// Replaces any scheduled regular upload with a single triggered one after 2 seconds.
		handler.removeMessages(MSG_UPLOAD_LOG);
		handler.sendEmptyMessageDelayed(MSG_TRIGGER_UPLOAD, 2000);
	}
	
	private void onMsgInit() {
		logFile = new LogFile(filesDir +"/"+ FILE_NAME);
		uploader = UploaderFactory.create(resultListener, httpContext, env.getAppConfig(), ServerUrls.getUplogUrl());
		Logging.d(TAG, "UPLOG_URL " + ServerUrls.getUplogUrl());
	}
	
	private void onMsgFlushOpLog() {
		if (null == logFile) {
			Logging.d(TAG, "onMsgFlushOpLog mFileLog null");
			return;
		}
		synchronized (pendingLogs) {
			// For example, at 2100 lines the top 1000 are deleted, leaving 1100, before the
			// buffered lines are appended at the bottom.
			if (logFile.getLineCount() > MAX_SAVE_LINES) {		
				logFile.deleteTopLines(MAX_SAVE_LINES/2); //每次删除一半
				// Lines of an upload in flight that the trim removed are no longer at the top.
				logFile.setPendingCount(Math.max(0, logFile.getPendingCount() - MAX_SAVE_LINES/2));
				LoggingTime.d(TAG, "flushOpLog > MAX_SAVE_LINES DELETE 1/2 old.");
			}
			for (String line : pendingLogs) {
				if (line != null && line.length() > 1 && logFile != null) {
					int result = logFile.appendLine(line);
					LoggingTime.d(TAG, "flushOpLog OK LINE=" + result);
				}
			}
			pendingLogs.clear();
		}
	}
	
	//判断是否有网络连接
	private boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					Logging.d(TAG, "get network type = " + ni.isConnected());
					return ni.isConnected();
				}
				return false;
			}
		} catch (Exception e) {
			Logging.e(TAG, "", e);
		}
		return true;
	}
	
	private void onMsgUploadLog() {
		if (null == logFile) {
			Logging.d(TAG, "onMsgUploadLog mFileLog null");
			return;
		}
		if (!isNetworkConnected(context)) { // network error
			Logging.i(TAG, "onMsgUploadLog network error");
			return;
		}
		// Flushes first so the lines buffered so far are in the file and can be sent.
		onMsgFlushOpLog();
		// A non-zero id marks a request still awaiting its result; a second upload would resend
		// the same top lines.
		if (logFile.getLastUploadId() > 0) {
			Logging.i(TAG, "startUpload is uploading.");
			return;
		}
		int countFormerLine = 0;
		final ArrayList<String> fileLogs = new ArrayList<String>();
		ArrayList<String> preFileLogs = logFile.readTopLines(MAX_SAVE_LINES);
		if (preFileLogs != null) {
			countFormerLine = preFileLogs.size();
			fileLogs.addAll(preFileLogs);
		} 

		if (fileLogs.size() > 0) {
			// The stored pending count equals the lines sent. Lines appended later go to the
			// bottom, so deleting that many from the top on success removes exactly the sent
			// lines.
			long lastUploadId = uploader.uploadLog(fileLogs);	
			logFile.setPendingCount(countFormerLine);
			logFile.setLastUploadId(lastUploadId);			
		} else {
			Logging.d(TAG, "onMsgUploadLog no fileLogs");
		}	
	}

	private void onGetResult(Message msg) {
		int errorCode = msg.arg1;
		// Only an UploadForbidInfo result is inspected. Any other object, or null, is treated as a
		// failure and logged with the error code.
		if (msg.obj != null && msg.obj instanceof UploadForbidInfo) {
			try {
				UploadForbidInfo res = (UploadForbidInfo)msg.obj;
				if (res.isSuccessful()) {
					//删除日志
					int count = logFile.getPendingCount();
					logFile.deleteTopLines(count);
				} else {				
					Logging.e(TAG, "upload error = " + res.getDesc());
				}
			} catch (Exception e) {
				Logging.e(TAG, "", e);
			}
		} else {
			Logging.e(TAG, "upload errorCode = " + errorCode);
		}
		// Cleared on every outcome so the next upload can start. After a failure the lines stay in
		// the file and are sent again.
		logFile.setLastUploadId(0);
		logFile.setPendingCount(0);
	}	
}
