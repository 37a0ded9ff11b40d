/*
 * Stateless static helpers for the plug-in's calls: a connectivity check, timestamps, HMAC
 * signing, JSON lookup, and screen and time-zone facts.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	public static boolean isNetworkState(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as offline.
		return info != null && info.isConnected();
	}

	/** Unix time in seconds, as text. */
	public static String currentTimeStamp() {
		// Integer division truncates, so 12,999 ms gives "12".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** HMAC-SHA256 of data keyed by key, Base64 without line breaks. */
	public static String Base64SHA256(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The 32-byte MAC becomes 44 Base64 characters; NO_WRAP leaves out the line break that
			// Android's DEFAULT flag adds, so the text can equal GameService.sign's
			// java.util.Base64 output.
			return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value under key in a JSON object text, or null when it is absent or the text is not JSON. */
	public static Object jsonValue(String key, String json) {
		if (json == null) return null;
		try {
			// Valid JSON that isn't an object, such as an array, also throws and gives null; a key
			// that holds JSON null returns JSONObject.NULL rather than null.
			return new JSONObject(json).opt(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/** The device time zone's current offset from UTC, in seconds. */
	public static long timeOffset() {
		// Includes any daylight saving in effect now: a zone nine hours east of UTC gives 32400,
		// and one five hours west gives -18000.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	public static Point screenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the system bars, and width and height follow the current
		// orientation.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static boolean isTablet(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size classes are ordered values, so both LARGE and XLARGE count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPixel(Activity activity, int dp) {
		// Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}
}
