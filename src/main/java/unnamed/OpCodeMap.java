/*
 * Maps a focus string to an "LX_" op code. The table is built on the first lookup, and getOpCode
 * is synchronized on the class. The focus is cut at its first '|' when that is not the first
 * character, so "weather|today" becomes "weather" and gives LX_100023. A null or unknown focus
 * gives LX_500004. Several keys share codes: "app" and "applaunch" both give LX_100007, and
 * "messagesms" and "microblogsms" both give LX_500004, the same code as the fallback.
 */
package unnamed;

import java.util.HashMap;

public class OpCodeMap {

	/**
	 * Stays null until the first getOpCode call.
	 */
	private static HashMap<String, String> opCodeMap = null;	
	/**
	 * Lazily built on first lookup; getOpCode, which calls it, holds the same class lock.
	 */
	private synchronized static void initOpCodes() {
		opCodeMap = new HashMap<String, String>();		
		opCodeMap.put("telephone", "LX_100001");		
		opCodeMap.put("message", "LX_100002");		
		opCodeMap.put("contactscreate", "LX_100003");		
		opCodeMap.put("contactssend", "LX_100004");		
		opCodeMap.put("schedule", "LX_100005");		
		opCodeMap.put("music", "LX_100006");		
		opCodeMap.put("app", "LX_100007");		
		opCodeMap.put("applaunch", "LX_100007");		
		opCodeMap.put("appsearch", "LX_100008");		
		opCodeMap.put("website", "LX_100009");		
		opCodeMap.put("restaurant", "LX_100010");		
		opCodeMap.put("other", "LX_100011");		
		opCodeMap.put("train", "LX_100012");		
		opCodeMap.put("flight", "LX_100013");		
		opCodeMap.put("hotel", "LX_100014");		
		opCodeMap.put("stock", "LX_100015");		
		opCodeMap.put("telephone_fee", "LX_100016");		
		opCodeMap.put("lottery", "LX_100017");		
		opCodeMap.put("lbs", "LX_100018");		
		opCodeMap.put("map", "LX_100019");		
		opCodeMap.put("news", "LX_100020");		
		opCodeMap.put("translation", "LX_100021");		
		opCodeMap.put("dialog", "LX_100022");		
		opCodeMap.put("weather", "LX_100023");		
		opCodeMap.put("data_transfer", "LX_100024");		
		opCodeMap.put("telephone_credits", "LX_100025");		
		opCodeMap.put("driver_point", "LX_100026");		
		opCodeMap.put("motor_violation", "LX_100027");		
		opCodeMap.put("v_cinema", "LX_100028");		
		opCodeMap.put("cinemas", "LX_100029");		
		opCodeMap.put("email", "LX_100030");		
		opCodeMap.put("picture", "LX_100031");		
		opCodeMap.put("novel", "LX_100032");		
		opCodeMap.put("microblog", "LX_100033");		
		opCodeMap.put("local_search", "LX_100035");		
		opCodeMap.put("messagesms", "LX_500004");		
		opCodeMap.put("microblogsms", "LX_500004");		
	}
	
	public synchronized static String getOpCode(String focus) {

		if (null == opCodeMap) {
			initOpCodes();
		}
		
		String tmpFocus = focus;
		if (tmpFocus!=null) {
			final int first_end = tmpFocus.indexOf('|');
			// The index must be greater than 0, so "|weather" is kept whole and falls back to
			// LX_500004.
			if (first_end > 0) {
				tmpFocus = tmpFocus.substring(0, first_end);
			}		
		}
		
		String cpaCode = opCodeMap.get(tmpFocus);
		if (null == cpaCode) {
			cpaCode = "LX_500004";
		}

		return cpaCode;
	}
}
