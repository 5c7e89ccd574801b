/*
 * Compresses and decompresses byte arrays with GZIP entirely in memory, and XORs a key over the
 * leading bytes of an array in place. gZip copies the input through an 8 KB buffer into a
 * GZIPOutputStream over a byte array. unGZip reads the inflated stream 1 KB at a time into a
 * growing buffer. Both log I/O errors instead of throwing them.
 */
package unnamed;

import com.iflytek.yd.log.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP压缩工具类
 */
public class GzipUtils {
	private static Throwable throwable = new Throwable();
	
	/**
	 * 压缩数据
	 * 
	 * @param bContent
	 *            数据内容
	 * @return 压缩后的数据
	 */
	public static byte[] gZip(byte[] bContent) {
		byte[] data = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;
		GZIPOutputStream gOS = null;
		try {
			bis = new ByteArrayInputStream(bContent);
			bos = new ByteArrayOutputStream();
			gOS = new GZIPOutputStream(bos);
			// 读缓冲区与返回值共用同一个变量
			data = new byte[8192];
			while (true) {
				int length = bis.read(data);
				if (length == -1) {
					break;
				}
				// On a short read, only the first length bytes of the buffer are valid.
				gOS.write(data, 0, length);
			}
			// 取出数据前写完最后的块和尾部
			gOS.finish();
			gOS.flush();
			data = bos.toByteArray();
		} catch (IOException e) {
			Logging.e("IflyHelper", "gZip() error!", e);
		} catch (NumberFormatException e) {
			Logging.e("IflyHelper", "gZip() error!", e);
		} finally {
			if (gOS != null) {
				try {
					gOS.close();
				} catch (IOException e1) {
					
				}
			}
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e1) {
					
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					
				}
			}
		}
		return data;
	}

	/**
	 * 解压数据
	 * 
	 * @param bContent
	 *            需要解压的数据
	 * @return 解压后的数据
	 */
	public static byte[] unGZip(byte[] bContent) {
		// The starting capacity is 100 times the compressed size, so 50 input bytes give a
		// 5000-byte buffer.
		byte[] buffer = new byte[bContent.length * 100];
		byte[] data = null;
		ByteArrayInputStream inputStream = null;
		GZIPInputStream gunzip = null;
		DataInputStream in = null;
		try {
			inputStream = new ByteArrayInputStream(bContent);
			gunzip = new GZIPInputStream(inputStream);
			int len = 0;
			in = new DataInputStream(gunzip);
			while (true) {
				// 缓冲区不足时扩容
				if (len + 1024 > buffer.length) {
					// The buffer grows to exactly len + 1024. For example, len 4500 in a 5000-byte
					// buffer grows it to 5524, so each later read copies again.
					buffer = Arrays.copyOf(buffer, len + 1024);
				}
				int count = in.read(buffer, len, 1024);
				if (count == -1) {
					break;
				} else {
					len = len + count;
				}
			}
			data = new byte[len];
			System.arraycopy(buffer, 0, data, 0, len);
		} catch (IOException e) {
			// Input that is not valid GZIP gives null.
			data = null;
			Logging.e("IflyHelper", "unGZip() error!", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					
				}
			}
			if (gunzip != null) {
				try {
					gunzip.close();
				} catch (IOException e) {
					
				}
			}
		}
		return data;
	}

	/**
	 * 异或运算
	 * 
	 * @param data
	 *            数据
	 * @param keyData
	 *            密钥
	 * @return 运算数据
	 */
	public static final byte[] xor(byte[] data, byte[] keyData) {
		// A null or empty key, or a key longer than data, gives null; otherwise the array passed
		// in is changed and returned.
		if (keyData == null || keyData.length == 0
				|| keyData.length > data.length) {
			return null;
		}
		// The key is not repeated: with a 4-byte key and 10 data bytes, bytes 4 to 9 stay
		// unchanged.
		for (int i = 0; i < keyData.length; i++) {
			data[i] ^= keyData[i];
		}
		return data;
	}
}
