package com.iflytek.yd.util;

import com.iflytek.yd.log.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Line file helpers for LogFile: UTF-8 text, lines end with '\n'.
 */
public final class FileManager {

	private static final String TAG = "FileManager";

	/** Each '\n' ends a line, and text after the last one counts as one more; a missing file has 0. */
	public static int getFileLineCount(String filePath) {
		try {
			byte[] data = readFile(filePath);
			int count = 0;
			for (byte b : data) {
				if (b == '\n') count++;
			}
			return data.length > 0 && data[data.length - 1] != '\n' ? count + 1 : count;
		} catch (IOException e) {
			Logging.e(TAG, "getFileLineCount " + filePath, e);
			return 0;
		}
	}

	/** Appends text to the end of the file (made when missing), with a '\n' after it when newLine is set. */
	public static boolean appendLine(String filePath, String text, boolean newLine) {
		try {
			FileOutputStream out = new FileOutputStream(filePath, true);
			try {
				out.write((newLine ? text + "\n" : text).getBytes("utf-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Logging.e(TAG, "appendLine " + filePath, e);
			return false;
		}
	}

	/** Removes the first count lines; a file with fewer lines is left empty. */
	public static boolean deleteLines(String filePath, int count) {
		try {
			byte[] data = readFile(filePath);
			int pos = 0;
			for (int i = 0; i < count && pos < data.length; i++) {
				while (pos < data.length && data[pos++] != '\n');
			}
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				out.write(data, pos, data.length - pos);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Logging.e(TAG, "deleteLines " + filePath, e);
			return false;
		}
	}

	private static byte[] readFile(String filePath) throws IOException {
		File file = new File(filePath);
		byte[] data = new byte[file.exists() ? (int) file.length() : 0];
		if (data.length > 0) {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				raf.readFully(data);
			} finally {
				raf.close();
			}
		}
		return data;
	}
}
