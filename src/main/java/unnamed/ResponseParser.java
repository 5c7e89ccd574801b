/*
 * Turns an XML response string into a result object chosen by request type. The XML is first
 * flattened into a map from element paths to text, and a method for each type reads fixed keys
 * from that map. Type 25 yields an upload-result object and type 36 a log-upload config. Any other
 * type, empty input, unparseable XML or a missing status gives null.
 */
package unnamed;

import android.text.TextUtils;

import com.iflytek.yd.business.OperationInfo;
import com.iflytek.yd.util.xml.XmlDoc;
import com.iflytek.yd.util.xml.XmlElement;
import com.iflytek.yd.util.xml.XmlParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResponseParser {

	/**
	 * 解析返回信息
	 * 
	 * @param type
	 * @param result
	 * @return
	 */
	static OperationInfo parseByType(
			int type, String result) {
		if (result == null || result.length() <= 0)
			return null;

		OperationInfo object = null;
		// These numbers match the types UserManager gives its requests: 25 for log upload and 36
		// for log config.
		switch (type) {
		case 25:
			object = parseLogInfo(result);
			break;
		case 36: 
			object = parseConfigInfo(result);
			break;
		default:
			break;
		}

		return object;
	}

	/**
	 * 解析日志上传限制
	 * 
	 * @param result
	 * @return
	 */
	private static LogUploadConfig parseConfigInfo(
			String result) {
		if (result == null || result.length() == 0)
			return null;

		LogUploadConfig configInfo = null;
		HashMap<String, String> mapValues = parseToMap(result);
		if (mapValues != null) {
			String sStatus = mapValues.get("status");
			if (TextUtils.isEmpty(sStatus)) {
				return null;
			}
			
			configInfo = new LogUploadConfig();
			// Success means the status equals the fixed code, case ignored; any other non-empty
			// status still yields an object, with successful false.
			configInfo.setSuccessful(sStatus.equalsIgnoreCase("000000"));
			configInfo.setDesc(mapValues.get("descinfo"));
			configInfo.setUid(mapValues.get("uid"));
						 
			// Both numbers share one try block, so if loglimit is absent or not a number, logmode
			// is left unset too; a null value makes parseInt throw.
			try {
				configInfo.setLogLimit(Integer.parseInt(mapValues.get("loglimit")));
				configInfo.setLogMode(Integer.parseInt(mapValues.get("logmode")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return configInfo;
	}

	
	/**
	 * 解析日志上传结果
	 * 
	 * @param result
	 * @return
	 */
	private static UploadForbidInfo parseLogInfo(
			String result) {
		if (result == null || result.length() == 0)
			return null;

		UploadForbidInfo logInfo = null;
		HashMap<String, String> mapValues = parseToMap(result);
		if (mapValues != null) {
			String sStatus = mapValues.get("status");
			if (TextUtils.isEmpty(sStatus)) {
				return null;
			}
			logInfo = new UploadForbidInfo();
			logInfo.setSuccessful(sStatus.equalsIgnoreCase("success"));
			logInfo.setDesc(mapValues.get("descinfo"));

			logInfo.setForbidTime(mapValues.get("forbidtime"));
		}

		return logInfo;
	}

	/**
	 * 通用方式解析
	 * 
	 * @param sResult
	 * @return
	 */
	private static HashMap<String, String> parseToMap(
			String sResult) {
		if (sResult == null || sResult.length() == 0)
			return null;

		HashMap<String, String> mapValues = new HashMap<String, String>();
		try {
			XmlDoc doc = XmlParser.parse(sResult);
			XmlElement root = doc.getRoot();
			LinkedHashMap<String, List<XmlElement>> lstElements = root
					.getSubElements();

			// Keys start empty, so the root's direct children become top-level keys and the root's
			// own name never appears in a key.
			flattenElements("", mapValues, lstElements);
		} catch (Exception e) {
			mapValues = null;
		}

		return mapValues;
	}

	/**
	 * 将XML节点递归展开为键值对，键为各级节点名（重复节点附加序号）拼接而成
	 */
	private static void flattenElements(
			String key, 
			HashMap<String, String> mapValues, 
			LinkedHashMap<String, List<XmlElement>> lstElements) {
		Iterator<?> it = lstElements.entrySet().iterator();
		for (int i = 0; i < lstElements.size(); i++) {
			Map.Entry<String, List<XmlElement>> entry = (Map.Entry<String, List<XmlElement>>) it
					.next();
			for (int j = 0; j < entry.getValue().size(); j++) {
				LinkedHashMap<String, List<XmlElement>> lstSubElements = entry
						.getValue().get(j).getSubElements();
				// Elements with children recurse with their name and index appended, even when the
				// name occurs once: <a><b>1</b></a> under the root gives the key a0b.
				if (lstSubElements != null && lstSubElements.size() != 0) {
					flattenElements(key + entry.getKey() + j, mapValues, lstSubElements);
				} else {
					// Leaves get an index only when their name repeats: two log elements give log0
					// and log1, while a single status gives status.
					if (1 == entry.getValue().size()) {
						mapValues.put(key + entry.getKey(), entry.getValue()
								.get(j).getValue());
					} else {

						mapValues.put(
								key + entry.getKey() + j,
								entry.getValue().get(j).getValue());

					}

				}
			}
		}
	}

}
