/*
 * Sends log uploads and log-config queries as XML over HTTP and reports parsed replies to a
 * ResultListener. Log uploads are encrypted through DESEncrypter with a key taken from the
 * timestamp and then compressed with GzipUtils.gZip. Config queries are compressed and then passed
 * through GzipUtils.xor with a key made from the timestamp and data length. Each request is
 * tracked in a pending map by its id, and XOR requests also keep their timestamp, which is how
 * onResult chooses between the two decodings. Callbacks carry the request id and type, so callers
 * match results to the id a send method returned.
 */
package unnamed;

import android.text.TextUtils;

import com.alrivan.util.DESEncrypter;
import com.iflytek.yd.business.AppConfig;
import com.iflytek.yd.business.OperationInfo;
import com.iflytek.yd.http.factory.HttpRequestFactory;
import com.iflytek.yd.http.interfaces.HttpContext;
import com.iflytek.yd.http.interfaces.HttpSimpleRequest;
import com.iflytek.yd.http.listener.OnHttpRequestListener;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.util.xml.XmlDoc;
import com.iflytek.yd.util.xml.XmlElement;
import com.iflytek.yd.util.xml.XmlPacker;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserManager implements OnHttpRequestListener, LogApi {

	private ResultListener listener;
	private String baseUrl;
	private HttpContext context;
	private AppConfig appConfig;
	/**
	 * Requests awaiting a reply, keyed by request id; an entry is removed when a result or error
	 * for that id arrives.
	 */
	private HashMap<Long, PendingRequest> pendingRequests = new HashMap<Long, PendingRequest>();
	/**
	 * Overwritten by every send; replies are matched through the request passed to the callback,
	 * not through this field.
	 */
	private HttpSimpleRequest request;

	/**
	 * Timestamps of XOR requests by id; onResult treats an entry here as the sign to undo the XOR
	 * rather than decrypt.
	 */
	private Map<Long, String> requestTimes;

	public UserManager(ResultListener listener, HttpContext context,
			AppConfig appConfig, String baseUrl) {
		this.listener = listener;
		this.context = context;
		this.appConfig = appConfig;
		this.baseUrl = baseUrl;

		requestTimes = new HashMap<Long, String>();
	}

	/**
	 * 实现请求统计日志服务主接口
	 * 
	 * @param logs
	 * @return
	 */
	@Override
	public long uploadLog(ArrayList<String> logs) {
		// Each log string becomes its own log element under param, in list order.
		NameValueList params = new NameValueList();
		for (String log : logs) {
			params.add("log", log);
		}

		String sRequest = buildRequestXml(ApiRequestType.uplog, params, "", "");
		// Type 25 selects the upload-result parser; compression is on, and no trailing bytes and
		// no cmd are sent.
		return postEncrypted(25, sRequest, null, null, true);
	}

	@Override
	public long getLogConfig() {
		NameValueList params = new NameValueList();
		String sRequest = buildBaseRequestXml(ApiRequestType.getlogconfig,
				params, "", "");
		// Type 36 selects the config parser, and this path uses the base XML, whose ids come only
		// from appConfig.
		return postXorData(36, sRequest);
	}

	/**
	 * Errors go out with null info, and results go out with code 0.
	 */
	private void notifyError(
			int errorCode, 
			long id, 
			int type) {
		if (listener != null) {
			listener.onOperationResult(
					errorCode, 
					null, 
					id,
					type);
		}
	}

	private void notifyResult(
			OperationInfo result, 
			long id,
			int type) {
		if (listener != null) {
			listener.onOperationResult(
					0,
					result, 
					id, 
					type);
		}
	}

	private byte[] encryptRequest(String text, byte[] key, byte[] addOnes,
			String cmd) {
		byte[] content;
		try {
			content = text.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			content = text.getBytes();
		}
		byte[] prefix = null;
		// With trailing bytes, the payload becomes an eight-digit zero-padded content length, then
		// the content, then those bytes: 123 content bytes give the prefix 00000123.
		if (addOnes != null && addOnes.length != 0) {
			String sPrefixLen = "00000000";
			String len = String.valueOf(content.length);
			sPrefixLen = sPrefixLen.substring(0, 8 - len.length()) + len;
			try {
				prefix = sPrefixLen.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				prefix = sPrefixLen.getBytes();
			}
		}

		byte[] bySend = null;
		// Without trailing bytes, as in uploadLog, only the UTF-8 content is encrypted.
		if (addOnes == null || addOnes.length == 0) {
			bySend = content;
		} else {
			bySend = new byte[prefix.length + content.length
					+ addOnes.length];
			System.arraycopy(prefix, 0, bySend, 0, prefix.length);
			System.arraycopy(content, 0, bySend, prefix.length, content.length);
			System.arraycopy(addOnes, 0, bySend, prefix.length + content.length,
					addOnes.length);
		}

		return DESEncrypter.desEncrypt(bySend, key);
	}

	private String decryptResponse(byte[] content, byte[] key) {
		byte[] byDecrypt = DESEncrypter.desDecrypt(content, key);
		// A failed decryption yields null, which the parser turns into a null result.
		if (byDecrypt == null) {
			return null;
		}
		String decryptedText;
		try {
			decryptedText = new String(byDecrypt, "utf-8");
		} catch (UnsupportedEncodingException e) {
			decryptedText = new String(byDecrypt);
		}
		return decryptedText;
	}

	/**
	 * Xor加密上传数据
	 * 
	 * @param type
	 * @param data
	 * @return
	 */
	private long postXorData(int type, String data) {
		request = HttpRequestFactory.newSimpleRequestInstance(
				System.currentTimeMillis(), type, false, context);
		long id = request.getId();
		request.setOnHttpRequestListener(this);

		// Uses the platform default charset, unlike the UTF-8 used on the encrypted path.
		byte[] byteData = data.getBytes();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		String time = dateFormat.format(new Date());
		String url = baseUrl + "&v=2.0&t=" + time;
		try {
			byteData = GzipUtils.gZip(byteData);
		} catch (Exception e) {
			Logging.e("UserManager", "startRequest() gZip error!", e);
		}
		// The time is stored before sending, so onResult can rebuild the key and knows to take the
		// XOR path.
		requestTimes.put(id, time);
		// 与时间戳和数据长度异或
		String xorKey = time + byteData.length;
		// The key is the 14-character timestamp followed by the byte count after compression; for
		// 57 bytes, "57" is appended.
		byteData = GzipUtils.xor(byteData, xorKey.getBytes());
		Logging.d("UserManager", "url = " + url);
		Logging.d("UserManager", "post data  = " + data);

		PendingRequest pending = new PendingRequest();
		pending.request = request;
		// Registered before post, so a fast callback can still find the entry.
		pendingRequests.put(id, pending);
		// start request
		request.post(url, byteData);

		return id;
	}

	/**
	 * post数据传输
	 * 
	 * @param type
	 * @param data
	 * @param addOnes
	 * @param cmd
	 * @param isZip
	 * @return
	 */
	private long postEncrypted(int type, String data, byte[] addOnes,
			String cmd, boolean isZip) {

		request = HttpRequestFactory.newSimpleRequestInstance(System
				.currentTimeMillis(), type, isZip, context);
		long id = request.getId();
		request.setOnHttpRequestListener(this);

		String TAG = "UserManager";
		/** 密钥初始化，主要根据时间戳来设置密钥 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		String time = dateFormat.format(new Date());
		// Unlike the XOR path, the query string starts here with ?t=, and cmd is appended only
		// when given.
		String url = baseUrl + "?t=" + time;

		if (cmd != null) {
			url += "&cmd=" + cmd;
		}
		byte[] key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0, 0, 0 };
		// The last three key bytes are the last three timestamp characters, which are the final
		// minute digit and both second digits; the same key is stored to decrypt the reply.
		key[5] = (byte) time.charAt(time.length() - 3);
		key[6] = (byte) time.charAt(time.length() - 2);
		key[7] = (byte) time.charAt(time.length() - 1);

		// 使用DES加密，返回加密后的内容
		byte[] content = encryptRequest(data, key, addOnes, cmd);

		PendingRequest pending = new PendingRequest();
		pending.request = request;
		pending.key = key;
		pendingRequests.put(id, pending);

		Logging.d(TAG, "post " + data);
		// Compression happens after encryption here, the reverse of the order on the XOR path.
		if (isZip) {
			Logging.d(TAG, "encrypt | content size = " + content.length);
			content = GzipUtils.gZip(content);
			Logging.d(TAG, "gZip | content size = " + content.length);
		}
		// start request
		request.post(url, content);

		return id;
	}

	/**
	 * 组装报文
	 * 
	 * @param cmd
	 *            请求类型
	 * @param params
	 *            参数列表
	 * @param ap
	 * @param sid
	 *            请求ID
	 * @return
	 */
	private String buildBaseRequestXml(ApiRequestType cmd,
			NameValueList params, String ap, String sid) {
		// Any exception while building leaves the result null.
		String sRequst = null;
		try {
			XmlDoc doc = new XmlDoc();
			XmlElement root = doc.addRoot("request");
			root.addSubElement("cmd").setValue(cmd.toString());
			XmlElement baseNode = root.addSubElement("base");
			XmlElement paramNode = root.addSubElement("param");

			// 构造Base节点
			baseNode.addSubElement("aid").setValue(appConfig.getBlcAid());
			baseNode.addSubElement("imsi").setValue(appConfig.getIMSI());
			baseNode.addSubElement("imei").setValue(appConfig.getIMEI());
			baseNode.addSubElement("caller").setValue(appConfig.getCaller());
			baseNode.addSubElement("osid").setValue(appConfig.getOSID());
			baseNode.addSubElement("ua").setValue(appConfig.getUserAgent());
			baseNode.addSubElement("version").setValue(appConfig.getVersion());
			// 提供请求ID时，使用用户提供的请求ID
			if (sid != null && !sid.equals("")) {
				baseNode.addSubElement("sid").setValue(sid);
			} else {
				baseNode.addSubElement("sid").setValue(appConfig.getSid());
			}
			// 提供请求类型时，使用用户提供的请求类型
			if (ap != null && ap.length() != 0) {
				baseNode.addSubElement("ap").setValue(ap);
			} else {
				baseNode.addSubElement("ap").setValue(
						appConfig.getApnType().toString());
			}
			baseNode.addSubElement("uid").setValue(appConfig.getUid());
			baseNode.addSubElement("df")
					.setValue(appConfig.getDownloadFromId());

			// params
			ArrayList<NameValueList.NameValuePair> lstParams = params.getPairs();
			for (int i = 0; i < lstParams.size(); i++) {
				paramNode.addSubElement(lstParams.get(i).name).setValue(
						lstParams.get(i).value);
			}

			sRequst = XmlPacker.pack(doc);
		} catch (Exception e) {

		}

		return sRequst;
	}

	private String buildRequestXml(ApiRequestType cmd, NameValueList params,
			String ap, String sid) {
		String sRequst = null;
		try {
			XmlDoc doc = new XmlDoc();
			XmlElement root = doc.addRoot("request");
			root.addSubElement("cmd").setValue(cmd.toString());
			XmlElement baseNode = root.addSubElement("base");
			XmlElement paramNode = root.addSubElement("param");
			// Values from LogConfig win; each empty one falls back to the matching appConfig
			// value.
			String aid = LogConfig.getAppId();
			String version = LogConfig.getVersionName();
			String uid = LogConfig.getBlcUid();
			String df = LogConfig.getChannel();
			if (TextUtils.isEmpty(aid)) {
				aid = appConfig.getBlcAid();
			}
			if (TextUtils.isEmpty(version)) {
				version = appConfig.getVersion();
			}
			if (TextUtils.isEmpty(uid)) {
				uid = appConfig.getUid();
			}
			if (TextUtils.isEmpty(df)) {
				df = appConfig.getDownloadFromId();
			}
			// 构造Base节点
			baseNode.addSubElement("aid").setValue(aid);
			baseNode.addSubElement("imsi").setValue(appConfig.getIMSI());
			baseNode.addSubElement("imei").setValue(appConfig.getIMEI());
			baseNode.addSubElement("caller").setValue(appConfig.getCaller());
			baseNode.addSubElement("osid").setValue(appConfig.getOSID());
			baseNode.addSubElement("ua").setValue(appConfig.getUserAgent());
			baseNode.addSubElement("version").setValue(version);
			// 提供请求ID时，使用用户提供的请求ID
			if (sid != null && !sid.equals("")) {
				baseNode.addSubElement("sid").setValue(sid);
			} else {
				baseNode.addSubElement("sid").setValue(appConfig.getSid());
			}
			// 提供请求类型时，使用用户提供的请求类型
			if (ap != null && ap.length() != 0) {
				baseNode.addSubElement("ap").setValue(ap);
			} else {
				baseNode.addSubElement("ap").setValue(
						appConfig.getApnType().toString());
			}
			baseNode.addSubElement("uid").setValue(uid);
			baseNode.addSubElement("df").setValue(df);

			// params
			ArrayList<NameValueList.NameValuePair> lstParams = params.getPairs();
			for (int i = 0; i < lstParams.size(); i++) {
				paramNode.addSubElement(lstParams.get(i).name).setValue(
						lstParams.get(i).value);
			}

			sRequst = XmlPacker.pack(doc);
		} catch (Exception e) {

		}

		return sRequst;
	}

	@Override
	public void onResult(byte[] result, HttpSimpleRequest request) {
		// Replies for ids not in the pending map, such as ones already handled by onError, are
		// ignored.
		PendingRequest userRequest = pendingRequests.get(request.getId());
		if (userRequest != null) {
			String realResult = null;
			if (result != null && result.length != 0) {
				String time = requestTimes.get(request.getId());
				// Only XOR requests have a stored time; the key is that time followed by the
				// reply's own byte length.
				if (!TextUtils.isEmpty(time)) {
					Logging.d("UserManager", "onResult, xor's time = " + time);
					String xorKey = time + result.length;
					byte[] bs = null;
					try {
						bs = GzipUtils.unGZip(GzipUtils.xor(result,
								xorKey.getBytes()));
					} catch (Exception e) {
						Logging.e("UserManager", "", e);
					}
					// If undoing the xor or unGZip fails, realResult stays null and the listener
					// still gets a result call, with null info.
					if (null != bs) {
						realResult = new String(bs);
					}
					requestTimes.remove(request.getId());
				} else {
					// 解密返回数据
					realResult = decryptResponse(result, userRequest.key);
				}

				Logging.d("UserManager", " onResult : " + realResult);
				// 通知调用者解析之后的数据
				notifyResult(
						ResponseParser.parseByType(request.getType(), realResult),
						request.getId(), request.getType());
			} else {
				// An empty or null reply is reported as error 801703 rather than as a result.
				notifyError(
						801703, 
						request.getId(),
						request.getType());
			}

			pendingRequests.remove(request.getId());
		}
	}

	@Override
	public void onError(
			int errorCode, 
			String errorDetail,
			HttpSimpleRequest request) {
		// Both maps are cleared, so a later result for this id is ignored.
		pendingRequests.remove(request.getId());
		requestTimes.remove(request.getId());

		Logging.d("UserManager", " onError " + errorCode);
		notifyError(errorCode, request.getId(), request.getType());
	}

	/**
	 * Links an id to its request and, on the encrypted path, to the key needed to decrypt the
	 * reply; the key stays null for XOR requests.
	 */
	class PendingRequest {
		HttpSimpleRequest request;
		byte[] key;
	}

}
