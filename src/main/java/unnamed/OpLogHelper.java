/*
 * Base class for recording operation logs. appendOpLog builds a record through buildLog, copies
 * the caller's parameters onto it, and queues its string form with an OperationLogManager. The
 * constructor ties that manager to the LogStorage from LogStorage.getInstance for the given
 * context. Subclasses can override buildLog or reach the manager through getLogSender.
 */
package unnamed;

import android.content.Context;

import com.iflytek.yd.log.Logging;

import java.util.Iterator;
import java.util.Map;

public abstract class OpLogHelper {

  protected Context context;
  private OperationLogManager logSender;
  private LogStorage logStorage;

  protected OpLogHelper(Context context) {

    this.context = context;
    this.logStorage = LogStorage.getInstance(this.context);
    this.logSender = new OperationLogManager(this.context, this.logStorage);
  }

  /**
   * Only logs a message when opCode or result is null. A non-positive startTime is replaced by the
   * current time, so that record's start and end are only moments apart. Map entries are copied in
   * the map's iteration order through putParam.
   */
  protected void appendOpLog(String opCode, long startTime, String result, Map<String, String> paramsMap, String packageName) {

    if (opCode != null && result != null) {

      if (startTime <= 0) {

        startTime = System.currentTimeMillis();
      }

      OpLogRecord operationLog = buildLog(this.context, opCode, startTime, System.currentTimeMillis(), result, packageName);

      if (paramsMap != null) {

        Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();

        while (iterator.hasNext()) {

          Map.Entry<String, String> entry = iterator.next();
          String key = entry.getKey();
          String val = entry.getValue();

          operationLog.putParam(key, val);
        }
      }

      Logging.d("BlcOpLogHelper", "appendOpLog = " + operationLog.toString());

      // The log is queued as its string form. Changing OpLogRecord.toString therefore changes
      // what gets sent.
      this.logSender.addLog(operationLog.toString());

      return;
    }

    Logging.d("BlcOpLogHelper", "appendOpLog | operation code or result is null");
  }

  /**
   * Returns null when opCode is null, although a record is built first. appendOpLog passes only a
   * non-null opCode, so it does not receive that null.
   */
  protected OpLogRecord buildLog(Context context, String opCode, long startTime, long endTime, String result, String packageName) {

    OpLogRecord operationLog = new OpLogRecord(context);

    if (opCode == null) {

      operationLog = null;
    } else {

      operationLog.setOpCode(opCode);

      if (result != null) {

        operationLog.setResult(result);
      }

      operationLog.setStartTime(startTime);
      operationLog.setEndTime(endTime);

      if (packageName != null) {

        operationLog.setPackageName(packageName);
      }

      operationLog.fillParams();
    }

    return operationLog;
  }

  protected OperationLogManager getLogSender() {
    return this.logSender;
  }
}
