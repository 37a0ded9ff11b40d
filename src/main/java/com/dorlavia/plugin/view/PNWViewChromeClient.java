/*
 * Subclasses WebChromeClient without overriding any callback or keeping any state.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.webkit.WebChromeClient;

/** PNWView's WebChromeClient; the page's dialogs and titles take the platform's defaults. */
public class PNWViewChromeClient extends WebChromeClient {
	public PNWViewChromeClient(Activity activity) {
	}
}
