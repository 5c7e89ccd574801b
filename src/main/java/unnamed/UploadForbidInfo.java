/*
 * A BasicInfo type with a settable forbid time; OperationLogManager checks its success flag to
 * decide whether to delete the uploaded lines.
 */
package unnamed;

import com.iflytek.yd.business.BasicInfo;

public class UploadForbidInfo extends BasicInfo {
	private String forbidTime;

	public void setForbidTime(String forbidTime) {
		this.forbidTime = forbidTime;
	}
}
