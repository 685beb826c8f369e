/*
 * Shows a general web page in a borderless dialog sized to 90% of the screen, with a progress
 * dialog that tracks page loads. The setup order and the back-key and progress handling match the
 * payment dialog in this package. Here, though, the page's script object named dismiss offers only
 * two actions: closing the dialog and passing a payment string on to LannoRiaPlatformJNI.pay.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatformJNI;

public class ZenWebDialog extends Dialog {

	private String mUrl;
	private WebView mWebView;
	private LinearLayout content;
	private ProgressDialog mProgress;

	public ZenWebDialog(Context context, String url) {
		super(context);
		mUrl = url;
		BaseHelper.log("WebView", url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgress = new ProgressDialog(getContext());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// TYPE_SYSTEM_ALERT puts the progress window in the system alert layer instead of tying it
		// to the activity's window.
		mProgress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mProgress.setMessage("Loading...");

		content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setUpWebView();
		DisplayMetrics metrics = getContext().getApplicationContext().getResources()
				.getDisplayMetrics();
		double scale = 0.90;
		// Each screen dimension is scaled by 0.90 and truncated to whole pixels, so 720 by 1280
		// gives 648 by 1152.
		addContentView(content, new FrameLayout.LayoutParams((int) (metrics.widthPixels * scale),
				(int) (metrics.heightPixels * scale)));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		this.mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new ZenWebViewClient());

		// Page script calls dismiss.onDismiss() or dismiss.onAndroidPay(info).
		mWebView.addJavascriptInterface(new DismissJavaScriptInterface(), "dismiss");

		mWebView.loadUrl(mUrl);
		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(webViewLayoutParams);
		content.addView(mWebView);

	}

	public class ZenWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);// Html加载完
			dismissProgress();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);// Html开始加载
			// Shown on each page start and hidden again when the page finishes, fails, or the
			// dialog stops.
			mProgress.show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
		}
	}

	class DismissJavaScriptInterface {
		public void onDismiss() {
			dismissWebView(false);
		}

		public void onAndroidPay(String payInfo) {
			// The page's string is passed on unchanged, and the dialog stays open.
			LannoRiaPlatformJNI.pay(payInfo);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the previous page when there is one and closes the dialog only on the
			// first page; returning true stops the default cancel.
			dismissWebView(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Package-private here, so other classes in the package can close the dialog. With goback
	 * false, as from onDismiss, it closes at once.
	 */
	void dismissWebView(boolean goback) {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
		dismissProgress();
		if (mWebView.canGoBack() && goback) {
			mWebView.goBack();
		} else {
			dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the progress dialog if the dialog stops while a page is still loading.
		dismissProgress();
	}

	private void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}
}
