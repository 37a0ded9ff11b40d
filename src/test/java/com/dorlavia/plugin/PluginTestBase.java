/*
 * Gives each test a fresh service and a freshly set-up Plugin, plus two polling helpers. Both
 * helpers idle Robolectric's main looper, where Plugin's callbacks run, and sleep between rounds
 * so that requests on pool threads can finish. Tests read the listener's messages and the
 * service's last forms only through these helpers.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import gameservice.GameService;

/**
 * Starts the stand-in game service and sets Plugin up as a game does: keys, user and listener
 * through the setters, then setInit. Plugin keeps its first activity in a static field, so each
 * test clears it first.
 */
public abstract class PluginTestBase {
	/**
	 * Each test's GameService is built from these values, so Plugin's requests and the service's
	 * signatures agree.
	 */
	static final String APP_ID = "app-1";
	static final String SERVICE_KEY = "service-key";
	static final String SECRET_KEY = "secret-key";
	static final String USER = "user-1";

	GameService service;
	Activity activity;
	/**
	 * CopyOnWriteArrayList lets await remove a message while iterating without a
	 * ConcurrentModificationException.
	 */
	final List<String> messages = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Started first, because the setInit below is expected to post to it at once.
		service = newService(SECRET_KEY);
		service.start();
		Field field = Plugin.class.getDeclaredField("_activity");
		field.setAccessible(true);
		field.set(null, null);
		// Plugin keeps the optional entries in a static collection, so an earlier test's entries
		// are cleared here.
		Plugin._optional.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Plugin.setAppID(APP_ID);
		Plugin.setServiceKey(SERVICE_KEY);
		Plugin.setSecretKey(SECRET_KEY);
		Plugin.setUniqueUserID(USER);
		Plugin.setOnSendMessage((type, action, message) -> messages.add(type + " " + action + " " + message));
		Plugin.setInit(activity);
	}

	GameService newService(String secretKey) {
		return new GameService(APP_ID, SERVICE_KEY, secretKey, "WELCOME");
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/** Idles the UI thread until the stand-in's last form on this path has field = value, and returns it. */
	Map<String, String> awaitForm(String path, String field, String value) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Map<String, String> form = service.lastForm(path);
			if (form != null && value.equals(form.get(field))) return form;
			Thread.sleep(20);
		}
		fail("no " + path + " with " + field + "=" + value + "; last " + service.lastForm(path));
		return null;
	}

	/** Idles the UI thread until a message of this type arrives, and returns it. */
	String await(String type) throws InterruptedException {
		// Up to 1000 rounds of 20 ms, about 20 s, which is longer than the 10 s read timeout the
		// timeout test waits out.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			for (String message : messages) {
				// Matching the type plus a space keeps "POSTBOX" from taking a "POSTBOX_ITEM_USE"
				// message.
				if (message.startsWith(type + " ")) {
					// Removing the match lets a later await of the same type get the next message.
					messages.remove(message);
					return message;
				}
			}
			Thread.sleep(20);
		}
		fail("no " + type + " message; got " + messages);
		return null;
	}
}
