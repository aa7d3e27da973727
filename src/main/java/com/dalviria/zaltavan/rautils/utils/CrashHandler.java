/*
 * Installs one shared handler as the process-wide default for uncaught exceptions, keeping the
 * previous default to pass each crash on to after the preserver has recorded it.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches uncaught exceptions, hands the device and crash text to the preserver, then lets the
 * default handler end the app.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public interface InfoPreserver {
		void handleCrashInfo(String deviceInfo, String crashInfo);
		void saveUserInformation();
	}

	private static final CrashHandler sharedInstance = new CrashHandler();
	public InfoPreserver preserver;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getSharedInstance() {
		return sharedInstance;
	}

	public void init(Context context) {
		// Checked so a second init does not store this handler as its own default, which would
		// make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (preserver != null) {
			StringWriter crash = new StringWriter();
			ex.printStackTrace(new PrintWriter(crash));
			String device = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
			// Example device text: '<manufacturer> <model>, Android <release>'; the preserver gets
			// it with the full stack trace before user data is saved.
			preserver.handleCrashInfo(device, crash.toString());
			preserver.saveUserInformation();
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
