/*
 * Checks the calls that open a dialog by capturing the form each one posts into its WebView. A
 * Robolectric shadow records postUrl, and open() checks that the dialog shows, the target URL and
 * the form's hash before each test reads single fields. The banner test also waits for the images
 * that the dialog loads from the service.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import gameservice.GameService;

/**
 * The Config puts PostingWebView behind every WebView created in these tests, so the posts from
 * Plugin's dialogs land in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PNWViewTest.PostingWebView.class)
public class PNWViewTest extends PluginTestBase {

	/** Robolectric's WebView drops postUrl; this one keeps what was posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so each postUrl overwrites the last one; open reads them right after its own
		 * call.
		 */
		static String url;
		static String body;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			body = new String(postData);
		}
	}

	/** Runs an open call, checks that its dialog shows, and returns the posted form, its hash checked. */
	Map<String, String> open(Runnable call, String host) throws Exception {
		call.run();
		// The dialog is shown through the UI thread, so the looper has to run before isShowing can
		// be true.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("https://" + host + "/" + APP_ID + "/bridge/auth_v4", PostingWebView.url);
		Map<String, String> form = GameService.parseForm(PostingWebView.body);
		// The expected hash is an HMAC over app id, service key, USER and the posted ts, keyed by
		// the secret key, as GameService.sign builds it.
		assertEquals(service.sign(USER, form.get("ts")), form.get("hash"));
		return form;
	}

	@Test
	public void openBannerShowsTheServiceImagesAndItsCloseButtonDismissesIt() throws Exception {
		assertEquals("home", open(Plugin::openBanner, "forum.service.example").get("service"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageButton close = dialog.findViewById(R.id.pn_btn_close);
		ImageView logo = dialog.findViewById(R.id.pn_img_logo);
		// The images arrive from background loads, so this polls for up to 500 × 20 ms until both
		// views are visible.
		for (int i = 0; i < 500 && (close.getVisibility() != View.VISIBLE || logo.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// 120 and 96 are the widths of the logo and close PNG files that the service serves from
		// stubs/gameservice.
		assertEquals(120, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		assertEquals(96, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
		close.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openForumAndOpenForumViewPostTheirService() throws Exception {
		assertEquals("forum", open(Plugin::openForum, "forum.service.example").get("service"));
		Map<String, String> form = open(() -> Plugin.openForumView("thread/42"), "forum.service.example");
		assertEquals("forum_view", form.get("service"));
		// The forum view call carries the page path in url, next to the service name.
		assertEquals("thread/42", form.get("url"));
	}

	@Test
	public void openHelpDeskPostsTheOptionalEntries() throws Exception {
		Plugin.setHelpDeskOptional("level", "7");
		Map<String, String> form = open(Plugin::openHelpDesk, "help.service.example");
		assertEquals("support", form.get("service"));
		// parseForm keeps the last value of a repeated name, so ext_keys[] reads back correctly
		// only because setUp cleared every earlier entry, leaving level as the only one.
		assertEquals("level", form.get("ext_keys[]"));
		assertEquals("7", form.get("ext_level"));
		assertEquals(USER, form.get("uuid"));
	}
}
