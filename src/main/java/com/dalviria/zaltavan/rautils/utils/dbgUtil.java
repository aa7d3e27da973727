/*
 * Debug logging helpers: two methods forward to Android's Log at debug and error level, and
 * fileLog appends lines to a file in the app's private files directory.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class dbgUtil {

	public static void Logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void Loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** Appends a time-stamped line to debug.log in the app's files folder. */
	public static void fileLog(Context context, String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// Append mode keeps earlier lines; the writer is closed after each call, and a write
		// failure is only printed.
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "debug.log"), true)) {
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
