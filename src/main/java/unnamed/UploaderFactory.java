/*
 * Creates the log uploader, which is a new UserManager built from the given listener, HTTP
 * context, app config and upload URL.
 */
package unnamed;

import com.iflytek.yd.business.AppConfig;
import com.iflytek.yd.http.interfaces.HttpContext;

public final class UploaderFactory {
	
	public static LogApi create(ResultListener resultListener, HttpContext httpContext, AppConfig appConfig, String uploadLogUrl) {		
		return new UserManager(resultListener, httpContext, appConfig, uploadLogUrl);
	}
}
