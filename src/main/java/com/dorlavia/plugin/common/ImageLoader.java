/*
 * Downloads and decodes bitmaps on a private pool and hands each result, or a failure, to one
 * Listener on the activity's UI thread. The caller's type string is passed back with the result,
 * so a single listener can tell several images apart.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches and decodes images off the UI thread, at most the given number at once, and answers on
 * the activity's UI thread.
 */
public class ImageLoader {

	public interface Listener {
		void onImageLoaded(String type, Bitmap bitmap);

		void onImageFailedToLoad(String type);
	}

	private final Activity _activity;
	private final ThreadPoolExecutor _executor;
	private final Listener _listener;

	public ImageLoader(Activity activity, int threads, Listener listener) {
		_activity = activity;
		// Core and maximum size are both threads, and the queue is unbounded, so at most threads
		// downloads run while the rest wait; threads below 1 makes the constructor throw
		// IllegalArgumentException.
		_executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Idle threads end after 30 seconds, so a loader that isn't used holds no threads.
		_executor.allowCoreThreadTimeOut(true);
		_listener = listener;
	}

	public void load(final String type, final String url) {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(ApiLoader.TIMEOUT);
					connection.setReadTimeout(ApiLoader.TIMEOUT);
					// A status of 400 or more throws IOException here, and data that isn't an
					// image makes decodeStream return null; both cases end in onImageFailedToLoad.
					try (InputStream in = connection.getInputStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					// answered below as a failed load
				}
				final Bitmap image = bitmap;
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (image != null) _listener.onImageLoaded(type, image);
						else _listener.onImageFailedToLoad(type);
					}
				});
			}
		});
	}
}
