/*
 * Bundles one request parameter's name and value with the URLParams object passed in; the single
 * constructor sets all three fields.
 */
package unnamed;

import com.iflytek.yd.business.URLParams;

/**
 * URL参数的键值对结构
 */
 public final class RequestParams {
	URLParams urlParams;
	// 请求参数键值
	public String keyName;
	public String keyValue;

	public RequestParams(URLParams urlParam, String keyName, String keyValue) {
		super();
		this.urlParams = urlParam;
		this.keyName = keyName;
		this.keyValue = keyValue;
	}
}
