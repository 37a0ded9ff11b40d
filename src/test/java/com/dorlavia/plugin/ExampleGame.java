/*
 * Drives Plugin's public calls in a fixed order and prints each answer, pumping Robolectric's main
 * looper so that callbacks posted to the UI thread run. Every call except openForum and statsExit
 * is followed by printAnswer, which takes exactly one listener message.
 */
package com.dorlavia.plugin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import gameservice.GameService;

/**
 * The game's part, as a game's activity plays it, under Robolectric against the stand-in game
 * service from stubs/. Not a test: run it with `mvn -q test -Dtest=ExampleGame` (as root, since
 * the stand-in binds port 443).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * A thread-safe queue, because answers come in through the listener while printAnswer polls.
	 */
	final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

	@Test
	public void play() throws Exception {
		// The coupon code given here is the one redeemed below; GameService refuses any other code
		// as unknown.
		GameService service = new GameService("example-app", "example-service-key", "example-secret-key", "SPRING2026");
		service.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// The keys and the user are set before setInit, the same order PluginTestBase keeps.
			Plugin.setAppID("example-app");
			Plugin.setServiceKey("example-service-key");
			Plugin.setSecretKey("example-secret-key");
			Plugin.setUniqueUserID("player-1");
			Plugin.setUserName("Player One");
			Plugin.setOnSendMessage((type, action, message) -> answers.add(type + " " + action + " " + message));
			Plugin.setInit(activity);

			Plugin.accessEvent();
			printAnswer();
			Plugin.coupon("SPRING2026");
			printAnswer();
			Plugin.storageSave("progress", "level=4", false);
			printAnswer();
			Plugin.storageLoad("progress");
			printAnswer();
			Plugin.rankingRecord("weekly", 1200, "Player One");
			printAnswer();
			Plugin.rankingList("weekly", 10);
			printAnswer();
			Plugin.postboxItemSend("gem", 5, 7, "Welcome gift");
			printAnswer();
			Plugin.postbox();
			printAnswer();
			Plugin.openForum();
			// Runs the posted work that shows the forum dialog before its state is read.
			ShadowLooper.idleMainLooper();
			System.out.println("forum dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
			Plugin.statsExit();
			// Waits on the service instead of the listener: it polls the last stats form for up to
			// 500 × 20 ms, about 10 s, so that the out state is recorded before the service stops.
			for (int i = 0; i < 500 && !"out".equals(state(service.lastForm("/stats/call/connect"))); i++) Thread.sleep(20);
		} finally {
			service.stop();
		}
	}

	static String state(Map<String, String> stats) {
		// Stays null until a stats form has been posted, which keeps the loop polling.
		return stats == null ? null : stats.get("state");
	}

	/** Plugin answers on the UI thread: run it until the answer comes, then print it. */
	void printAnswer() throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s; if nothing arrives, answers.remove throws
		// NoSuchElementException and the run stops.
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		System.out.println(answers.remove());
	}
}
