package unnamed;

import com.iflytek.yd.business.OperationInfo;

public interface ResultListener {
	/**
	 * 
	 * @param errCode
	 * @param info
	 *            没有错误时有data数据返回，有错误时该数据为Null
	 * @param requestId
	 * @param operation
	 */
	void onOperationResult(
			int errCode, 
			OperationInfo info, 
			long requestId, 
			int operation);
}
