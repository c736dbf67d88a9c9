/*
 * Formats messages and byte buffers for the debug log; every entry goes through saveToFile, so
 * logcat and the file receive the same text.
 */
package com.zenvitor;

import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调试日志：每条记录写入logcat，并加上时间追加到/sdcard下的调试文件
 */
public class DebugTool {
	public static String TAG = "DebugTool";
	public static String debugFile = "/sdcard/debug.log";

	public static void stringdebugSaveToFile(String msg, int code) {
		saveToFile(msg + " " + code);
	}

	// dir 1：从读卡器读到的数据，2：写给读卡器的数据
	public static void bytedebugSaveToFile(int dir, byte[] buf, int len) {
		saveToFile((dir == 1 ? "read " : "write ") + debugString(buf, len));
	}

	public static String debugString(byte[] buf, int len) {
		// GetHex mode 0 writes three characters a byte, a hex pair and a space, plus a terminating
		// zero.
		byte[] hex = new byte[len * 3 + 1];
		return new String(hex, 0, GeneralTool.GetHex(0, buf, hex, len));
	}

	/**
	 * synchronized so that entries from several threads never interleave in the file; a failed
	 * write is reported to logcat and the entry is otherwise lost.
	 */
	private static synchronized void saveToFile(String text) {
		Log.d(TAG, text);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (FileWriter writer = new FileWriter(debugFile, true)) {
			writer.write(time + " " + text + "\n");
		} catch (Exception e) {
			Log.d(TAG, "debug file: " + e);
		}
	}
}
