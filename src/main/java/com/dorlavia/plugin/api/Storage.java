/*
 * Saves and loads key/value pairs on the remote storage service using the same signed POST pattern
 * as the ranking calls, reporting results through Plugin.sendMessage under STORAGE_SAVE or
 * STORAGE_LOAD. Timeouts report the numeric string "10" rather than text. load also checks a hash
 * inside the returned value before passing it on.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {

	public static void save(String key, String value, Boolean isPrivate) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
			}
		});

		String ts = Utils.currentTimeStamp();
		// Only the key is signed; value and the private flag are posted but not covered by the
		// hash.
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), key, ts);

		Map<String, String> data = new HashMap<>();
		data.put("skey", key);
		data.put("svalue", value);
		// isPrivate is unboxed here, so it must be non-null or this line throws
		// NullPointerException.
		data.put("private", isPrivate ? "on" : "off");
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/storage/save", data);
	}

	public static void load(String key) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				String data = String.valueOf(Utils.jsonValue("value", value));
				// The returned "value" object must carry a "hash" field equal to a hash of app ID,
				// service key and unique user ID made with the secret key. No key or timestamp is
				// in it, so it is the same for every load by this user. On a mismatch the code
				// "11" is sent as a fail and the data is withheld.
				String hashPlugin = Utils.jsonValue("hash", data).toString();
				String hashLocal = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());
				if (hashPlugin.equals(hashLocal)) {
					Plugin.sendMessage("STORAGE_LOAD", "success", data);
				} else {
					Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
				}
			}
		});

		String ts = Utils.currentTimeStamp();
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), key, ts);

		Map<String, String> data = new HashMap<>();
		data.put("skey", key);
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/storage/load", data);
	}
}
