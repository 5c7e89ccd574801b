/*
 * Wraps one text log file with three operations: append a line, read the top N lines and delete
 * the top N lines. It caches a line count, and the lock serializes those three operations.
 * pendingCount and lastUploadId are plain fields that the caller uses to track an upload in
 * flight: how many top lines were sent, and a request id that is non-zero while busy.
 */
package unnamed;

import com.iflytek.yd.log.Logging;
import com.iflytek.yd.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class LogFile {
	private String filePath;
	private Object lock = new Object();	//用来同步相关操作
	/**
	 * Zero means "not yet known" and triggers a recount from the file, so an empty file is
	 * recounted on each append.
	 */
	private int lineCount = 0;
	private int pendingCount;
	private long lastUploadId;

	public LogFile(String filePath) {
		this.filePath = filePath;
	}

	public int appendLine(String line) {
		// Strings of length 0 or 1 are ignored, and the current cached count is returned.
		if (null == line || line.length() <= 1) return lineCount;

		synchronized (lock) {
			if(lineCount == 0) {
				lineCount = FileManager.getFileLineCount(filePath);
			}	
			// A newline is added so each call ends its own line. The count grows only if the write
			// succeeds.
			boolean ret = FileManager.appendLine(filePath, line + "\n", false);
			int append_line = countLines(line);
			if (ret) lineCount += append_line;		
		}

		return lineCount;
	}
	
	/**
	 * Counts 1 for any non-empty string plus each '\n' after index 0. For example, "a\nb" gives 2
	 * and "a\n" also gives 2.
	 */
	private static int countLines(String str) {
		int line_size = 0;
        if (str != null) {
            char[] cs = str.toCharArray();
            int len = str.length();
            if (len > 0)
                line_size++;
            for (int i = 1; i < str.length(); i++) if (cs[i] == '\n') line_size++;
        }
        return line_size;
	}
	
	public ArrayList<String> readTopLines(int top_limit) {
		synchronized (lock) {
			return readLines(filePath, top_limit);
		}
	}
	
	/**
	 * Reads the whole file into memory, decodes it as UTF-8 and splits it on '\n'; split drops
	 * trailing empty strings. It returns an empty list for a non-positive limit, a missing or
	 * empty file, or an IOException.
	 */
	public static ArrayList<String> readLines(String filePath, int top_limit) {
		final ArrayList<String> ret_list = new ArrayList<String>();
		if (top_limit <= 0) return ret_list;
		RandomAccessFile tmp_file = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				tmp_file = new RandomAccessFile(file, "r");
				int file_len = (int)tmp_file.length();				
				if (file_len <= 0) {
					Logging.d("LogFile", "myReadLines file size == 0");
				} else {
					byte[] buf_read = new byte[file_len];
					tmp_file.read(buf_read);					
					String tmp_read = new String(buf_read, "utf-8");
					String tmp_str_array[] = tmp_read.split("\n");
					for (int i=0; (i<top_limit && i<tmp_str_array.length); i++) {
						ret_list.add(tmp_str_array[i]);
					}			
					Logging.d("LogFile", "myReadLines size＝" + file_len + " line="+ret_list.size());			
				}
			}		
		} catch (IOException e) {
			Logging.d("LogFile", "readLines file failed. "+filePath);   
		} finally {
			if (tmp_file != null) {
				try {
					tmp_file.close();
				} catch (IOException e) {
				}
			}
		}
		return ret_list;		
	}	
		
	public int deleteTopLines(int top_limit) {
		// A negative limit changes nothing. The cached count is refreshed from the file only when
		// the delete succeeds.
		if (top_limit < 0) return lineCount;
		
		synchronized (lock) {
			boolean ret = FileManager.deleteLines(filePath, top_limit);
			if (ret) lineCount = FileManager.getFileLineCount(filePath);
		}
		Logging.d("LogFile", "deleteLine(" + top_limit + ")" + filePath +" FILE_LINE="+lineCount);
		return lineCount;
	}
	
	public int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public long getLastUploadId() {
		return lastUploadId;
	}

	public void setLastUploadId(long lastUploadId) {
		this.lastUploadId = lastUploadId;
	}

	public int getLineCount() {
		if (lineCount == 0) {
			lineCount = FileManager.getFileLineCount(filePath);
		}
		return lineCount;
	}
	
}
