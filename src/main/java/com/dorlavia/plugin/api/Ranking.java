/*
 * Sends signed ranking requests to the remote service and reports each outcome back through
 * Plugin.sendMessage under a per-feature tag. Every method follows one pattern. It builds an
 * ApiLoader whose listener maps timeout, error and success to fail or success messages, and takes
 * a timestamp. It joins app ID, service key, unique user ID, uid and timestamp (plus score for
 * record) into one string and hashes it with the secret key. It then POSTs the fields together
 * with that hash. The calls are asynchronous, and results arrive only through the listener.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Ranking {

	/**
	 * Requests season info for uid; on success the "value" field of the response body is forwarded
	 * as text under RANKING_SEASON.
	 */
	public static void season(String uid) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				// The "message" field of the error body is passed through String.valueOf, so a
				// null result becomes the text "null" instead of throwing.
				Plugin.sendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", value).toString());
			}
		});

		// The same ts string goes into both the signed string and the posted "ts" field, so the
		// server can rebuild the signature from the posted values; taking a second timestamp would
		// break that match.
		String ts = Utils.currentTimeStamp();
		// Fields are joined with no separator, e.g. app "A", key "K", user "U", uid "7" and ts
		// "100" give "AKU7100".
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/season", data);
	}

	/**
	 * Posts a score for uid with free-form playerData; success reports the fixed string "0"
	 * instead of the response body.
	 */
	public static void record(String uid, Long score, String playerData) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
			}
		});

		String ts = Utils.currentTimeStamp();
		// Unlike the other ranking requests, the score is part of the signed string, placed
		// between uid and ts; playerData is posted but not signed.
		String signature = String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, String.valueOf(score), ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		// A null score becomes the text "null" here, since String.valueOf takes the Long as an
		// Object.
		data.put("score", String.valueOf(score));
		data.put("player_data", playerData);
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/record", data);
	}

	/**
	 * Fetches the ranking order for uid, capped at limit; both list overloads report under
	 * RANKING_LIST and post to the same order endpoint.
	 */
	public static void list(String uid, int limit) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", value).toString());
			}
		});

		String ts = Utils.currentTimeStamp();
		// limit is posted but is not part of the signed string.
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("limit", String.valueOf(limit));
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/order", data);
	}

	/**
	 * Same as list(uid, limit) with an extra season field; season and limit are posted but neither
	 * is signed, so for the same uid and ts the hash equals the one from the two-argument form.
	 */
	public static void list(String uid, int season, int limit) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", value).toString());
			}
		});

		String ts = Utils.currentTimeStamp();
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("season", String.valueOf(season));
		data.put("limit", String.valueOf(limit));
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/order", data);
	}

	/**
	 * Fetches uid's own ranking entry under RANKING_PERSONAL; the overload taking a season differs
	 * only by the extra posted season field, which is not signed.
	 */
	public static void personal(String uid) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", value).toString());
			}
		});

		String ts = Utils.currentTimeStamp();
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/personal", data);
	}

	public static void personal(String uid, int season) {

		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
			}

			@Override
			public void onHttpError(String message) {
				Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", message)));
			}

			@Override
			public void onHttpSuccess(String value) {
				Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", value).toString());
			}
		});

		String ts = Utils.currentTimeStamp();
		String signature = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts);

		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("season", String.valueOf(season));
		data.put("ts", ts);
		data.put("hash", Utils.Base64SHA256(signature, Plugin.getSecretKey()));

		apiLoader.requestPost("https://api.service.example/v3/ranking/personal", data);
	}
}
