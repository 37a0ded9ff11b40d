/*
 * Reports a connection event with device details to the stats endpoint as a fire-and-forget POST:
 * the listener ignores every outcome, so callers get no message back.
 */
package com.dorlavia.plugin.api;

import android.os.Build;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Stats {
	public static void connect(String adid, String state) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
			}

			@Override
			public void onHttpError(String message) {
			}

			@Override
			public void onHttpSuccess(String value) {
			}
		});

		String ts = Utils.currentTimeStamp();
		// The signed string covers app ID, service key, state and ts only; adid and the device
		// fields are posted unsigned, and unlike the other requests no user ID is included.
		String signature = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), state, ts);

		Map<String, String> data = new HashMap<>();
		data.put("adid", adid);
		data.put("os", Build.VERSION.RELEASE);
		data.put("dm", Build.MODEL);
		data.put("platform", "AOS");
		data.put("state", state);
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/stats/call/connect", data);
	}
}
