/*
 * Static Android helpers: the app label, runtime permission requests, dp and sp to pixel
 * conversion, private SharedPreferences, URI component encoding, and Bundle to JSON conversion
 * both ways. Bundle2Json records each Long and Double key under @types, and Json2Bundle reads that
 * record so those values come back through putLong and putDouble rather than as whatever numeric
 * type the JSON parse produced; the two methods are meant to be used as a pair.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class RAUtil {

	/** Holds the long and double values that JSON alone would read back as int. */
	private static final String TYPES_KEY = "@types";

	/**
	 * Reads the label from the application info through the package manager.
	 */
	public static String getApplicationName(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * Asks for the permissions not granted yet with request code 1; true when all are granted.
	 */
	public static Boolean checkPermissions(Activity activity, String[] permissions) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty())
			return true;
		// Only the missing permissions are requested, with request code 1, so the activity's
		// result callback must match code 1; the answer arrives later, hence false here.
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
		return false;
	}

	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative values to nearest: 10 dp at density
		// 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Same rounding as dp2px, but scaledDensity also follows the user's font size setting.
		return (int) (spValue * scale + 0.5f);
	}

	public static SharedPreferences unProtectedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static JSONObject Bundle2Json(Bundle bundle) {
		JSONObject json = new JSONObject();
		JSONObject types = new JSONObject();
		try {
			// A nested Bundle becomes a nested object built by the same method, so its type record
			// sits inside it, not in the outer @types.
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof Bundle) {
					json.put(key, Bundle2Json((Bundle) value));
				} else {
					json.put(key, JSONObject.wrap(value));
					if (value instanceof Long || value instanceof Double)
						types.put(key, value instanceof Long ? "long" : "double");
				}
			}
			// @types is added only when needed, so a bundle with no long or double values yields
			// plain JSON.
			if (types.length() > 0)
				json.put(TYPES_KEY, types);
		} catch (JSONException e) {
			// A put fails for NaN or infinite doubles; the loop then stops and the partly filled
			// object is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public static Bundle Json2Bundle(JSONObject json) throws JSONException {
		Bundle bundle = new Bundle();
		// With no @types entry the type falls back to "", which matches neither type name, so only
		// the instanceof checks decide.
		JSONObject types = json.optJSONObject(TYPES_KEY);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals(TYPES_KEY))
				continue;
			Object value = json.get(key);
			String type = types == null ? "" : types.optString(key);
			// Booleans go first; a recorded long or double is read again with getLong or getDouble
			// because, for example, a Long 5 is written as 5 and parsed back as an Integer.
			// Anything else, JSONArray included, is stored as its string form, and JSON nulls are
			// left out.
			if (value instanceof JSONObject)
				bundle.putBundle(key, Json2Bundle((JSONObject) value));
			else if (value instanceof Boolean)
				bundle.putBoolean(key, (Boolean) value);
			else if (type.equals("long"))
				bundle.putLong(key, json.getLong(key));
			else if (type.equals("double"))
				bundle.putDouble(key, json.getDouble(key));
			else if (value instanceof Integer)
				bundle.putInt(key, (Integer) value);
			else if (value instanceof Long)
				bundle.putLong(key, (Long) value);
			else if (value instanceof Double)
				bundle.putDouble(key, (Double) value);
			else if (value != JSONObject.NULL)
				bundle.putString(key, value.toString());
		}
		return bundle;
	}

	/** Encodes like JavaScript's encodeURIComponent. */
	public static String encodeURIcomponent(String s) {
		try {
			// URLEncoder does form encoding, turning space into + and escaping ! ' ( ) ~; the
			// replaces undo these, so "a b!" becomes "a+b%21" and then "a%20b!". A literal + was
			// already encoded as %2B, so the first replace cannot touch it.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported by every Java platform, so this unencoded fallback is not
			// expected to run.
			return s;
		}
	}
}
