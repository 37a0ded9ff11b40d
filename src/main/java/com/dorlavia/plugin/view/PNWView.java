/*
 * A transparent, full-screen dialog that hosts a WebView for the service's banner, forum and help
 * pages. The constructor lays out the dialog and sizes the web frame, then starts fetching the
 * logo and close-button images, then configures the WebView. Image callbacks later show the logo
 * and wire the close button to dismiss the dialog. Each public page method rebuilds a shared form
 * body of signed user and device parameters via _url, appends its service value and POSTs the body
 * to a bridge auth URL. Each page call replaces whatever the previous one built.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.ImageLoader;
import com.dorlavia.plugin.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class PNWView extends Dialog implements ImageLoader.Listener {
	/**
	 * Size of the web frame in pixels, computed in _layout and read by _webView, so _layout must
	 * run first.
	 */
	int viewWidth;
	int viewHeight;
	int screenWidth;
	int screenHeight;

	WebView _webView;
	View _view;
	Dialog _dialog = this;
	Activity _activity;
	ImageLoader _imageLoader;
	/**
	 * Shared form body; _url clears and refills it, then each page method appends to it before
	 * posting.
	 */
	StringBuilder _pageURL = new StringBuilder();

	public PNWView(Activity activity) {
		super(activity);
		_activity = activity;
		// _layout must precede _webView because it sets the content view that findViewById
		// searches and fills in viewWidth and viewHeight.
		_layout();
		_loadImage();
		_webView();
	}

	private void _layout() {
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_view = inflater.inflate(R.layout.pnwebview, layout);
		layout.setLayoutParams(params);
		layout.setBackgroundColor(Color.TRANSPARENT);

		Window window = getWindow();
		// Android requires requestFeature before content is added, so this must stay ahead of the
		// setContentView call at the end of the method.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Copies the host activity's system UI visibility so the dialog keeps the same bar state
		// as the screen behind it.
		window.getDecorView().setSystemUiVisibility(_activity.getWindow().getDecorView().getWindowSystemUiVisibility());
		// The not-touchable flag set above is cleared here, so the dialog ends up receiving
		// touches; FLAG_NOT_TOUCH_MODAL still lets touches outside its window reach the activity.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		Point point = Utils.screenSize(_activity);
		window.setLayout(point.x, point.y);

		// Landscape screens get a frame 60% (tablet) or 80% (phone) of the width and half as tall,
		// e.g. a 1920x1080 phone gives 1536x768. Portrait screens use 60% or 90% of the width and
		// 60% or 80% of the height, e.g. a 1080x1920 phone gives 972x1536.
		if (point.x > point.y) {
			viewWidth = Utils.isTablet(_activity) ? (int) Math.ceil((point.x * 0.6)) : (int) Math.ceil((point.x * 0.8));
			viewHeight = (int) Math.ceil(viewWidth / 2);
		} else {
			viewWidth = Utils.isTablet(_activity) ? (int) Math.ceil((point.x * 0.6)) : (int) Math.ceil((point.x * 0.9));
			viewHeight = Utils.isTablet(_activity) ? (int) Math.ceil((point.y * 0.6)) : (int) Math.ceil((point.y * 0.8));
		}
		// Centers the frame horizontally, e.g. (1080 - 972) / 2 = 54; vertically, the frame plus a
		// 50 dp band is centered.
		_view.setX((int) Math.ceil((point.x - viewWidth) / 2));
		_view.setY((int) Math.ceil((point.y - (viewHeight + Utils.dpToPixel(_activity, 50))) / 2));

		setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void _webView() {
		ProgressBar progressBar = findViewById(R.id.pn_progressbar);
		progressBar.setVisibility(View.VISIBLE);

		FrameLayout webviewFrame = findViewById(R.id.pn_layout_webview_frame);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		webviewFrame.setLayoutParams(params);
		_webView = findViewById(R.id.pn_webview);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// LOAD_NO_CACHE makes every page load come from the network even though the app cache is
		// enabled.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// Mixed-content mode exists only from Lollipop (API 21) on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		_webView.setScrollbarFadingEnabled(true);
		// The progress bar made visible above is handed to the view client.
		_webView.setWebViewClient(new PNWViewClient(progressBar));
		_webView.setWebChromeClient(new PNWViewChromeClient(_activity));
	}

	private void _loadImage() {
		// Both images are fetched asynchronously; results arrive through onImageLoaded or
		// onImageFailedToLoad, tagged with the type keys used here.
		_imageLoader = new ImageLoader(_activity, 2, this);
		_imageLoader.load("logo", "https://img.service.example/webview/" + Plugin.getAppID() + "/logo");
		_imageLoader.load("close", "https://img.service.example/webview/" + Plugin.getAppID() + "/close");
	}

	/**
	 * Runs on load success or failure; with a null bitmap the layout's own image stays, but the
	 * view is still positioned, sized to 30 dp high and made visible.
	 */
	private void _loadLogo(Bitmap bitmap) {
		ImageView img = findViewById(R.id.pn_img_logo);
		if (bitmap != null) {
			img.setImageBitmap(bitmap);
		}
		img.setY(Utils.dpToPixel(_activity, 10));
		img.setAdjustViewBounds(true);
		ViewGroup.LayoutParams params = img.getLayoutParams();
		params.height = Utils.dpToPixel(_activity, 30);
		img.setVisibility(View.VISIBLE);
		img.setLayoutParams(params);
	}

	/**
	 * Works like _loadLogo for the close button, which is pinned to the top right of its
	 * RelativeLayout parent and dismisses this dialog when clicked. The click listener is attached
	 * only after the image attempt finishes.
	 */
	private void _loadCloseButton(Bitmap bitmap) {
		ImageButton btn = findViewById(R.id.pn_btn_close);
		if (bitmap != null) {
			btn.setImageBitmap(bitmap);
		}
		btn.setY(Utils.dpToPixel(_activity, 10));
		btn.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
		params.height = Utils.dpToPixel(_activity, 30);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn.setLayoutParams(params);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
	}

	@Override
	public void onImageLoaded(String type, Bitmap bitmap) {
		if (Objects.equals("logo", type)) {
			_loadLogo(bitmap);
		}
		if (Objects.equals("close", type)) {
			_loadCloseButton(bitmap);
		}
	}

	@Override
	public void onImageFailedToLoad(String type) {
		if (Objects.equals("logo", type)) {
			_loadLogo(null);
		}
		if (Objects.equals("close", type)) {
			_loadCloseButton(null);
		}
	}

	/**
	 * Rebuilds _pageURL from scratch as a URL-encoded form body. It holds app and user identity, a
	 * hash of app ID, service key, user ID and ts made with the secret key, the app version and
	 * device info. Every page method must call this first.
	 */
	private void _url() {
		TelephonyManager tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		String ts = Utils.currentTimeStamp();
		String authKey = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts);
		String hash = Utils.Base64SHA256(authKey, Plugin.getSecretKey());
		_pageURL.delete(0, _pageURL.length());
		try {
			_pageURL.append(String.format("id=%s", URLEncoder.encode(Plugin.getAppID(), "UTF-8")));
			_pageURL.append(String.format("&uuid=%s", URLEncoder.encode(Plugin.getUniquUserID(), "UTF-8")));
			_pageURL.append(String.format("&nickname=%s", URLEncoder.encode(Plugin.getUserName(), "UTF-8")));
			_pageURL.append(String.format("&language=%s", URLEncoder.encode(Plugin.getLanguage(), "UTF-8")));
			_pageURL.append(String.format("&ts=%s", URLEncoder.encode(ts, "UTF-8")));
			_pageURL.append(String.format("&hash=%s", URLEncoder.encode(hash, "UTF-8")));
			_pageURL.append(String.format("&version=%s", URLEncoder.encode(String.valueOf(Plugin.getAppVersion()), "UTF-8")));
			_pageURL.append(String.format("&platform=%s", URLEncoder.encode("AOS", "UTF-8")));
			_pageURL.append(String.format("&device_country=%s", URLEncoder.encode(tm.getNetworkCountryIso(), "UTF-8")));
			_pageURL.append(String.format("&device_brand=%s", URLEncoder.encode(Build.BRAND, "UTF-8")));
			_pageURL.append(String.format("&device_model=%s", URLEncoder.encode(Build.MODEL, "UTF-8")));
			_pageURL.append(String.format("&device_version=%s", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")));
			_pageURL.append(String.format("&device_version_sdk=%s", URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void banner() {
		_url();
		_pageURL.append("&service=home");
		// postUrl sends the bytes as a POST body; since URLEncoder output is ASCII, the default
		// charset used by getBytes does not change it.
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.service.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	public void forum() {
		_url();
		_pageURL.append("&service=forum");
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.service.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	/**
	 * Adds the target page as a url parameter, encoded so that its own ? and & characters do not
	 * split the form body.
	 */
	public void forumView(String url) {
		_url();
		_pageURL.append("&service=forum_view");
		try {
			_pageURL.append(String.format("&url=%s", URLEncoder.encode(url, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.service.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	/**
	 * Each entry of data adds its key to ext_keys[] and its value under ext_<key>, e.g.
	 * {"order":"42"} appends "&ext_keys[]=order&ext_order=42". HashMap order is unspecified, so
	 * entry order may vary. The body is posted to the help host rather than the forum host.
	 */
	public void helpDesk(HashMap<String, String> data) {
		_url();
		_pageURL.append("&service=support");
		if (data != null) {
			Iterator<String> iterator = data.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				try {
					_pageURL.append(String.format("&ext_keys[]=%s", URLEncoder.encode(key, "UTF-8")));
					_pageURL.append(String.format("&ext_%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(data.get(key), "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://help.service.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}
}
