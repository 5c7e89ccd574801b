/*
 * Declares a log upload and a log-config fetch, each returning a long.
 */
package unnamed;

import java.util.ArrayList;

public interface LogApi {
	long uploadLog(ArrayList<String> data);
	long getLogConfig();
}
