/*
 * Ties one ProgressBar to the page lifecycle of whichever WebView uses this client.
 */
package com.dorlavia.plugin.view;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/** Hides PNWView's progress bar once the page has finished loading. */
public class PNWViewClient extends WebViewClient {
	private final ProgressBar _progressBar;

	public PNWViewClient(ProgressBar progressBar) {
		_progressBar = progressBar;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// onPageFinished runs after every finished load, but nothing here shows the bar again, so
		// it stays hidden through later navigations.
		_progressBar.setVisibility(View.GONE);
	}
}
