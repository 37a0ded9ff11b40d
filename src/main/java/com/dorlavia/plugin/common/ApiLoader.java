/*
 * Builds each form on the caller's thread from Plugin's app id and user id, followed by the
 * caller's params, then hands the exchange to the shared AsyncTask pool. Because the form is a
 * copy taken at call time, later changes to those ids or to the params map don't reach a request
 * already queued. Each request ends in one of three callbacks: success for status 200, error for
 * any other status or an I/O failure, and timeout when a connect or read wait runs out.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlavia.plugin.Plugin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a form to the game service off the UI thread and answers on the activity's UI thread.
 * Every call carries the app id and the unique user id, which each signed string holds.
 */
public class ApiLoader {

	public interface Listener {
		void onHttpTimeout();

		void onHttpError(String message);

		void onHttpSuccess(String value);
	}

	/**
	 * Milliseconds for the connect wait and for the read wait separately, not for the whole
	 * request; ImageLoader uses it as well.
	 */
	static final int TIMEOUT = 10000;

	private final Activity _activity;
	private final Listener _listener;

	public ApiLoader(Activity activity, Listener listener) {
		_activity = activity;
		_listener = listener;
	}

	public void requestPost(final String url, Map<String, String> params) {
		// LinkedHashMap puts id, then uuid, then params; a params entry named id or uuid replaces
		// that value but keeps the earlier position, because re-putting a key doesn't move it.
		final Map<String, String> form = new LinkedHashMap<>();
		if (Plugin.getAppID() != null) form.put("id", Plugin.getAppID());
		if (Plugin.getUniquUserID() != null) form.put("uuid", Plugin.getUniquUserID());
		form.putAll(params);
		// Network I/O must stay off the main thread, so the exchange runs on a pool thread and
		// only the callback returns to the UI thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						connection.setConnectTimeout(TIMEOUT);
						connection.setReadTimeout(TIMEOUT);
						connection.setRequestMethod("POST");
						// setDoOutput has to come before getOutputStream, which otherwise throws
						// ProtocolException.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(encode(form).getBytes(StandardCharsets.UTF_8));
						}
						// The body stream is closed by now; getResponseCode then completes the
						// request and waits for the answer, which is where a read timeout
						// surfaces.
						final int status = connection.getResponseCode();
						// Only 200 counts as success, so even another 2xx takes the error stream,
						// which is null when there is no error body; read turns that null into an
						// empty string.
						final String body = read(status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
						_activity.runOnUiThread(() -> {
							if (status == HttpURLConnection.HTTP_OK) _listener.onHttpSuccess(body);
							else _listener.onHttpError(body);
						});
					} finally {
						connection.disconnect();
					}
				} catch (SocketTimeoutException e) {
					_activity.runOnUiThread(_listener::onHttpTimeout);
				} catch (IOException e) {
					// JSONObject.quote escapes quotes and control characters, giving the same
					// {"message": ...} shape that GameService uses for its error bodies.
					final String error = "{\"message\":" + JSONObject.quote(e.toString()) + "}";
					_activity.runOnUiThread(() -> _listener.onHttpError(error));
				}
			}
		});
	}

	/**
	 * Each key and value is percent-encoded as UTF-8, with spaces as '+', and pairs are joined by
	 * '&': {code: "A B", lang: "ko"} gives code=A+B&lang=ko.
	 */
	private static String encode(Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return body.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return "";
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4 KB chunks until read returns -1, so the whole body is held in memory
			// before it is decoded as UTF-8.
			for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
