/*
 * Covers Plugin's setup rules: where setInit takes its keys, the stats in and out posts, and that
 * calls made without a user or a network are logged rather than posted. Every test starts from
 * PluginTestBase's state, in which setInit has already run once.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginSetupTest extends PluginTestBase {

	@Test
	public void setInitTakesTheKeysFromTheManifestOnlyWhenOneIsUnset() {
		Bundle metaData = new Bundle();
		metaData.putString("dorlavia_id", "manifest-app");
		metaData.putInt("dorlavia_app_version", 7);
		metaData.putString("dorlavia_service_key", "manifest-service");
		metaData.putString("dorlavia_secret_key", "manifest-secret");
		// Writes the manifest meta-data that Plugin reads through the package manager.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

		Plugin.setInit(activity);
		// While the app id is still set, setInit is expected to keep the setter's values.
		assertEquals(APP_ID, Plugin.getAppID());

		Plugin.setAppID(null);
		Plugin.setInit(activity);
		// Once the app id is null, all four values are expected from the manifest, including the
		// service and secret keys that had been set.
		assertEquals("manifest-app", Plugin.getAppID());
		assertEquals(7, Plugin.getAppVersion());
		assertEquals("manifest-service", Plugin.getServiceKey());
		assertEquals("manifest-secret", Plugin.getSecretKey());
	}

	@Test
	public void setInitAndTheStatsCallsSendInAndOutWithTheAdvertisingID() throws Exception {
		// setUp's setInit has already posted the in state, so this only waits for it.
		Map<String, String> in = awaitForm("/stats/call/connect", "state", "in");
		assertFalse(in.get("adid").isEmpty());
		// The stats hash puts no user id between the keys and the state followed by the ts.
		assertEquals(service.sign("", "in" + in.get("ts")), in.get("hash"));
		Plugin.statsExit();
		// The advertising ID is the same for in and out, because AdvertisingIdClient keeps one ID
		// for the whole process.
		assertEquals(in.get("adid"), awaitForm("/stats/call/connect", "state", "out").get("adid"));
		Plugin.statsAccess();
		awaitForm("/stats/call/connect", "state", "in");
	}

	@Test
	public void callsBeforeTheUserIsSetOrWithoutNetworkPostAndShowNothing() throws Exception {
		// With no user, and then with no network, every call is expected to log and to post
		// nothing.
		Plugin.setUniqueUserID(null);
		Plugin.accessEvent();
		Plugin.openBanner();
		Plugin.setUniqueUserID(USER);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Plugin.coupon("WELCOME");
		Plugin.openForum();

		// Gives any background post time to reach the service before the checks that none did.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(4, ShadowLog.getLogsForTag("DorlaViaPlugin").size());
		assertTrue(ShadowLog.getLogsForTag("DorlaViaPlugin").get(0).msg.contains("initialization"));
		assertNull(service.lastForm("/v3/access/event"));
		assertNull(service.lastForm("/v3/coupon/use"));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(messages.isEmpty());
	}
}
