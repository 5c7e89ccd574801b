/*
 * An op-log record that adds opcode, formatted start and end times, and result to the shared
 * fields, under the type "oplog".
 */
package unnamed;

import android.content.Context;

public class OpLogRecord extends BaseLogRecord {

	protected long endTime;
	protected String opCode;
	protected String result;
	
	private long startTime;
	/**
	 * This initializer runs after the superclass constructor and calls the BaseLogRecord version
	 * explicitly. The default is therefore the LogConfig package or the context package, until
	 * setPackageName replaces it.
	 */
	private String packageName = super.getPackageName();

	public OpLogRecord(Context context) {
		super(context);
	}

	public String getOpCode() {
		return opCode;
	}

	public void setOpCode(String operationCode) {
		this.opCode = operationCode;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Zero or negative means "now".
	 */
	public void setStartTime(long startTime) {
		if (startTime > 0) {
			this.startTime = startTime;
		} else {
			this.startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Unlike setStartTime, only negative values mean "now". Zero is stored and formats as the
	 * epoch in local time.
	 */
	public void setEndTime(long endTime) {
		if (endTime >= 0) {
			this.endTime = endTime;
		} else {
			this.endTime = System.currentTimeMillis();
		}
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	protected String getPackageName() {
		return packageName;
	}

	@Override
	public void fillParams() {
		super.fillParams();
		putParam("opcode", getOpCode());
		putParam("starttime", formatTime(startTime));
		putParam("endtime", formatTime(endTime));		
		putParam("result", getResult());
	}

	@Override
	protected String getLogType() {
		return "oplog";
	}

}
