/*
 * Static helpers for the UI and the device. Pixel conversions and permission checks delegate to
 * RAUtil, and generateViewId hands out unique view ids without locking. getDUID derives a device
 * UUID from telephony and settings identifiers, iconName2Rid maps module titles to drawable
 * resources, and localdirExist ensures a folder on external storage.
 */
package com.dalviria.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.zaltavan.rautils.utils.RAUtil;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class commonUtil {

	public static Boolean checkPermissions(Activity activity, String[] permissions) {
		return RAUtil.checkPermissions(activity,permissions);
	}

	public static int dp2px(Context context, float dpValue) {
		return RAUtil.dp2px(context,dpValue);
	}


	/**
	 * Shared counter for generateViewId; it holds the next id to hand out and stays within
	 * 1..0x00FFFFFF.
	 */
	private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	public static int generateViewId() {
		// Retries until compareAndSet wins, so two threads racing on the same value never get the
		// same id; the thread that loses rereads the counter and tries again.
		for ( ; ; ) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}


    public static String getDUID() {
    	TelephonyManager tm = (TelephonyManager) ApexTrackingApplication.get_instance().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	// Stays null, and is returned as such, when the permission is missing or any identifier
    	// lookup throws.
    	String uuid = null;

    	try {
    		if (ContextCompat.checkSelfPermission(ApexTrackingApplication.get_instance(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    			return null;
    		}
    		final String tmDevice, tmSerial, androidId;
    		tmDevice = "" + tm.getDeviceId();
    		tmSerial = "" + tm.getSimSerialNumber();
    		androidId = "" + android.provider.Settings.Secure.getString(ApexTrackingApplication.get_instance().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		// The high 64 bits come from the Android id hash. The low 64 bits hold the device id
    		// hash in the top 32 and the SIM serial hash in the bottom 32; the SIM hash is masked
    		// to 32 bits so a negative one does not spill its sign into the device id hash.
    		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
    		uuid = deviceUuid.toString();
    	} catch (Exception e) {
    	}
    	return uuid;
    }

	public static int iconName2Rid(Context ctx,String name) {
		if (ctx == null) {
			ctx = ApexTrackingApplication.get_instance();
		}
		if (ctx == null || TextUtils.isEmpty(name)){
			StringBuilder sb = new StringBuilder();
			sb.append("iconName2Rid context: ");
			sb.append(ctx == null);
			sb.append(" name isnull: ");
			sb.append(name == null);
			return R.drawable.ic_launcher_new;

		}
		// Known module titles are rewritten to drawable names; for example, "Booking Detail"
		// becomes mode_booking. Any other name is looked up as given, and getIdentifier returns 0
		// when no drawable matches.
		if (name.equals("Ocean Booking") || name.equals("Booking Detail")) {
			name = "mode_booking";	
		}
		if (name.equals("Ocean B/L info.") || name.equals("B/L info. Detail")) {
			name = "mode_bl";
		}
		if (name.equals("Container detail") || name.equals("Container Detail")) {
			name = "mode_container";
		}
		if (name.equals("Download Document")) {
			name = "mode_document";
		}
		if (name.equals("Cargo Tracking")) {
			name = "mode_cargo_tracking";
		}
		return ctx.getResources().getIdentifier(name,"drawable", ctx.getPackageName());
	}

	public static boolean localdirExist() {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Apex Mobile");
		// Returns true if the folder already exists as a directory; otherwise the result of mkdirs
		// decides, which is false if the path is a file or cannot be created.
		return dir.exists() && dir.isDirectory() ? true: dir.mkdirs();
	}

	public static int sp2px(Context context, float spValue) {
		return RAUtil.sp2px(context,spValue);
	}
}
