/*
 * Runs each Plugin service call end to end against the GameService that PluginTestBase starts,
 * reading results with await as the listener's "TYPE action payload" strings. Some tests also look
 * at the last form the service received, to check signing and flags. Others replace the service
 * with one that has another key, or with a socket that never answers.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest extends PluginTestBase {

	@Test
	public void accessEventAndForumThread() throws Exception {
		Plugin.accessEvent();
		// A fresh service counts this as user-1's first access.
		assertEquals("ACCESS_EVENT success {\"uuid\":\"user-1\",\"count\":1}", await("ACCESS_EVENT"));
		Plugin.forumThread("notice", 5);
		// Without a section the form has no such field, and org.json's put of a null value leaves
		// the key out of the answer, which is why the second expectation has no section.
		assertEquals("FORUM_THREAD success {\"section\":\"notice\",\"language\":\"auto\",\"limit\":5,\"threads\":[]}", await("FORUM_THREAD"));
		Plugin.forumThread(3);
		assertEquals("FORUM_THREAD success {\"language\":\"auto\",\"limit\":3,\"threads\":[]}", await("FORUM_THREAD"));
	}

	@Test
	public void couponIsSignedOverItsTsAndRedeemsOncePerUser() throws Exception {
		// WELCOME is accepted because PluginTestBase passes it as the service's only coupon code.
		Plugin.coupon("WELCOME");
		JSONObject coupon = new JSONObject(await("COUPON").substring("COUPON success ".length()));
		assertEquals("WELCOME", coupon.getString("code"));
		Map<String, String> form = service.lastForm("/v3/coupon/use");
		// The request hash covers the code followed by the ts; callback_mode is LIVE by default
		// and TEST when the extra argument is true.
		assertEquals(service.sign(USER, "WELCOME" + form.get("ts")), form.get("hash"));
		assertEquals("LIVE", form.get("callback_mode"));

		Plugin.coupon("WELCOME", true);
		// The service tracks coupons per user and code, so user-1's second use is refused and its
		// message becomes the fail payload.
		assertEquals("COUPON fail coupon WELCOME already used", await("COUPON"));
		assertEquals("TEST", service.lastForm("/v3/coupon/use").get("callback_mode"));
		Plugin.coupon("NOPE");
		assertEquals("COUPON fail unknown coupon NOPE", await("COUPON"));
	}

	@Test
	public void anAnswerSignedWithAnotherSecretKeyFails() throws Exception {
		// The coupon itself is valid, so the expected failure can only come from the answer being
		// signed with a key the plug-in doesn't hold.
		service.stop();
		service = newService("another-secret");
		service.start();
		Plugin.coupon("WELCOME");
		assertEquals("COUPON fail 11", await("COUPON"));
	}

	@Test
	public void postboxSendListUseClearAndSubscriptions() throws Exception {
		// One counter numbers items for all owners: gem and coin get uids 1 and 2, and the two
		// friend items, 3 and 4, go to user-2's postbox, so user-1's list shows only 1 and 2.
		Plugin.postboxItemSend("gem", 3, 7, "hello");
		assertEquals("POSTBOX_ITEM_SEND success 0", await("POSTBOX_ITEM_SEND"));
		Plugin.PostboxItemSend("coin", 1, 30);
		assertEquals("POSTBOX_ITEM_SEND success 0", await("POSTBOX_ITEM_SEND"));
		Plugin.postboxItemSendFriend("user-2", "gem", 1, 7, "gift");
		assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", await("POSTBOX_ITEM_FRIEND_SEND"));
		Plugin.postboxItemSendFriend("user-2", "coin", 2, 7);
		assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", await("POSTBOX_ITEM_FRIEND_SEND"));

		Plugin.postbox();
		// The coin item, sent without a message, has no item_message, because the service's null
		// put drops that key.
		assertEquals("POSTBOX success [{\"uid\":\"1\",\"item_code\":\"gem\",\"item_count\":3,\"item_message\":\"hello\",\"item_expire_day\":7},"
				+ "{\"uid\":\"2\",\"item_code\":\"coin\",\"item_count\":1,\"item_expire_day\":30}]", await("POSTBOX"));
		Plugin.postboxItemUse("1");
		assertEquals("gem", new JSONObject(await("POSTBOX_ITEM_USE").substring("POSTBOX_ITEM_USE success ".length())).getString("item_code"));
		// Using an item removes it from the postbox, so a second use of uid 1 is refused.
		Plugin.postboxItemUse("1");
		assertEquals("POSTBOX_ITEM_USE fail no item 1", await("POSTBOX_ITEM_USE"));
		Plugin.postboxClear();
		assertEquals("POSTBOX_CLEAR success 0", await("POSTBOX_CLEAR"));
		Plugin.postbox();
		assertEquals("POSTBOX success []", await("POSTBOX"));

		Plugin.postboxSubscriptionRegister("monthly", 86400);
		assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", await("POSTBOX_SUBSCRIPTION_REGISTER"));
		// Registering without an offset is expected to succeed as well.
		Plugin.postboxSubscriptionRegister("weekly");
		assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", await("POSTBOX_SUBSCRIPTION_REGISTER"));
		Plugin.postboxSubscriptionCancel("monthly");
		assertEquals("POSTBOX_SUBSCRIPTION_CANCEL success 0", await("POSTBOX_SUBSCRIPTION_CANCEL"));
		// Cancelling removes the entry, so a second cancel finds nothing.
		Plugin.postboxSubscriptionCancel("monthly");
		assertEquals("POSTBOX_SUBSCRIPTION_CANCEL fail no subscription monthly", await("POSTBOX_SUBSCRIPTION_CANCEL"));
	}

	@Test
	public void purchasesFailUntilPaid() throws Exception {
		// The service refuses each purchase until markPaid records it; the Android call is matched
		// by purchase and the OneStore call by purchase_id, so each order is marked on its own.
		Plugin.iapAndroid("gem_pack", "order-1", "signature", "USD", 1.99);
		assertEquals("IAP fail purchase order-1 is not paid", await("IAP"));
		service.markPaid("order-1");
		Plugin.iapAndroid("gem_pack", "order-1", "signature", "USD", 1.99, true);
		// startsWith, because the answer also holds a hash that follows the price.
		assertTrue(await("IAP").startsWith("IAP success {\"product_id\":\"gem_pack\",\"currency\":\"USD\",\"price\":1.99,"));

		Plugin.iapAndroidOneStoreKR("gem_pack", "store-1", "receipt", "KRW", 1200, true);
		assertEquals("IAP fail purchase store-1 is not paid", await("IAP"));
		service.markPaid("store-1");
		Plugin.iapAndroidOneStoreKR("gem_pack", "store-1", "receipt", "KRW", 1200, false, true);
		assertTrue(await("IAP").startsWith("IAP success {\"product_id\":\"gem_pack\",\"currency\":\"KRW\",\"price\":1200,"));
	}

	@Test
	public void storageLoadGivesWhatWasSaved() throws Exception {
		Plugin.storageSave("slot", "level=3", true);
		assertEquals("STORAGE_SAVE success 0", await("STORAGE_SAVE"));
		Plugin.storageLoad("slot");
		JSONObject saved = new JSONObject(await("STORAGE_LOAD").substring("STORAGE_LOAD success ".length()));
		assertEquals("level=3", saved.getString("svalue"));
		// true is expected back as private "on"; the service keeps values per user and key.
		assertEquals("on", saved.getString("private"));
		Plugin.storageLoad("other");
		assertEquals("STORAGE_LOAD fail no value under other", await("STORAGE_LOAD"));
	}

	@Test
	public void rankingKeepsEachUsersBestScoreInOrder() throws Exception {
		Plugin.rankingRecord("weekly", 100, "a");
		assertEquals("RANKING_RECORD success 0", await("RANKING_RECORD"));
		// A record replaces an earlier one only with a higher score, so user-1's 50 leaves its 100
		// in place.
		Plugin.rankingRecord("weekly", 50, "b");
		await("RANKING_RECORD");
		// Switching the user id makes the next record user-2's; the id is restored so the rest of
		// the test reads as user-1.
		Plugin.setUniqueUserID("user-2");
		Plugin.rankingRecord("weekly", 300, "c");
		await("RANKING_RECORD");
		Plugin.setUniqueUserID(USER);

		Plugin.rankingList("weekly", 10);
		// Sorted by score, highest first: user-2's 300 ranks 1 and user-1's 100 ranks 2.
		assertEquals("RANKING_LIST success [{\"uuid\":\"user-2\",\"score\":300,\"player_data\":\"c\",\"rank\":1},"
				+ "{\"uuid\":\"user-1\",\"score\":100,\"player_data\":\"a\",\"rank\":2}]", await("RANKING_LIST"));
		Plugin.rankingList("weekly", 1, 1);
		assertEquals("RANKING_LIST success [{\"uuid\":\"user-2\",\"score\":300,\"player_data\":\"c\",\"rank\":1}]", await("RANKING_LIST"));
		Plugin.rankingList("weekly", 2, 10);
		// The list is empty even though records exist; GameService does that only when the posted
		// season isn't 1.
		assertEquals("RANKING_LIST success []", await("RANKING_LIST"));
		Plugin.rankingPersonal("weekly");
		assertEquals("RANKING_PERSONAL success {\"uuid\":\"user-1\",\"score\":100,\"player_data\":\"a\",\"rank\":2}", await("RANKING_PERSONAL"));
		Plugin.rankingPersonal("weekly", 2);
		// This fails even though user-1 has a record, which the service does only for a season
		// other than 1.
		assertEquals("RANKING_PERSONAL fail no record in weekly", await("RANKING_PERSONAL"));
		Plugin.rankingSeason("weekly");
		assertEquals("RANKING_SEASON success {\"uid\":\"weekly\",\"season\":1}", await("RANKING_SEASON"));
	}

	@Test
	public void aServiceThatNeverAnswersTimesOut() throws Exception {
		// Stopping the service frees port 443 for the silent socket.
		service.stop();
		// The socket queues connections in its backlog but never reads or answers, so each request
		// connects and then waits out the 10 s read timeout.
		try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
			Plugin.accessEvent();
			Plugin.storageLoad("slot");
			// Both calls start before either wait, so their timeouts run together within await's
			// 20 s limit; each call is expected to report the timeout with its own fail payload.
			assertEquals("ACCESS_EVENT fail timeout", await("ACCESS_EVENT"));
			assertEquals("STORAGE_LOAD fail 10", await("STORAGE_LOAD"));
		}
	}
}
