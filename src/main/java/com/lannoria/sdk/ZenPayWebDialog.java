/*
 * Shows a payment page in a WebView inside a borderless dialog sized to 90% of the screen, and
 * lets the page's script drive the purchase. onCreate builds a progress dialog and a vertical
 * layout before setUpWebView adds the WebView to it, so that order is needed. The WebViewClient
 * shows the progress dialog whenever a page starts and hides it when loading finishes or fails.
 * Script calls the object registered as dismiss to close the dialog, report success or failure to
 * the listener, or hand the order to PurchaseHelper for SDK or SMS payment.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.thirdparty.pay.PurchaseHelper;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ZenPayWebDialog extends Dialog {

	private String mUrl;
	private RequestListener payListener;
	private WebView mWebView;
	private LinearLayout content;
	private ProgressDialog mProgress;
	/**
	 * The order that goes back to PurchaseHelper, both to build the success payload and for SDK or
	 * SMS payments.
	 */
	private PayOrderInfo payInfo;
	private Context context;

	public ZenPayWebDialog(Context context, String url, PayOrderInfo orderInfo,
			RequestListener listener) {
		super(context);
		mUrl = url;
		this.context = context;
		this.payInfo = orderInfo;
		this.payListener = listener;
		BaseHelper.log("WebView", url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgress = new ProgressDialog(getContext());
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setMessage("Loading...");
		content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setUpWebView();  
        
        DisplayMetrics metrics = getContext().getApplicationContext().getResources().getDisplayMetrics();  
        // For a 1080 by 1920 screen the content becomes 972 by 1728 pixels, and the int cast drops
        // any fraction.
        double scale = 0.90;  
        addContentView(content, new FrameLayout.LayoutParams(  
                (int) (metrics.widthPixels * scale),  
                (int) (metrics.heightPixels * scale)));
	}
	
	@SuppressLint("JavascriptInterface")
	private void setUpWebView() {
        this.mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = mWebView.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
  
        mWebView.setWebViewClient(new ZenWebViewClient());  
  
        // Page script reaches the inner class's methods through a global object named dismiss, for
        // example dismiss.onPaySucceed().
        mWebView.addJavascriptInterface(new DismissJavaScriptInterface(),  
                "dismiss");  
  
        // Loading starts before the WebView is attached to content, and the progress dialog built
        // in onCreate already exists when onPageStarted fires.
        mWebView.loadUrl(mUrl);
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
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
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);// Html开始加载
			// Shown on every page start, including redirects, and hidden by dismissProgress in the
			// two callbacks around this one.
			mProgress.show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
		}
	}

	class DismissJavaScriptInterface {
		public void onDismiss() {
			dismissWebView(false);
		}

        /**
         * Neither success nor failure closes the dialog; closing is left to the page calling
         * onDismiss or to the back key.
         */
        public void onPaySucceed() {
            if(payListener != null)
                payListener.onComplete(
                        PurchaseHelper.getInstance().buildPayInfo(payInfo));
        }

        public void onPayFailed() {
            if (payListener != null)
                payListener.onError(new ZenException("支付未完成"));
        }

        /**
         * The dialog closes before the token is parsed. A token that does not parse gives the
         * listener a pay_info_null error; otherwise PurchaseHelper receives the id, the order and
         * the token.
         */
        public void onPaySDK(int thirdPartyId, String strPayToken){
            dismissWebView(false);
            JSONObject payToken = BaseHelper.string2JSON(strPayToken);
            if (payToken == null && payListener != null) {
                payListener.onError(new ZenException(context.getResources().getString(R.string.pay_info_null)));
            } else {
                PurchaseHelper.getInstance().paySDK(thirdPartyId, payInfo, payToken);
            }
        }

        /**
         * Unlike onPaySDK, this leaves the dialog open while the SMS payment proceeds.
         */
        public void onPaySMS(int thirdPartyId, String strPayToken){
            JSONObject payToken = BaseHelper.string2JSON(strPayToken);
            if (payToken == null && payListener != null) {
                payListener.onError(new ZenException(context.getResources().getString(R.string.pay_info_null)));
            } else {
                PurchaseHelper.getInstance().paySMS(thirdPartyId, payInfo, payToken);
            }
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks through web history when it can and closes the dialog only on the first page.
		// Returning true stops the default cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissWebView(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With goback false the dialog always closes; with true it closes only when the WebView has no
	 * history left to go back to.
	 */
	private void dismissWebView(boolean goback) {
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
		// Keeps the progress dialog from outliving this dialog when it leaves the screen mid-load.
		dismissProgress();
	}
	
	private void dismissProgress(){
		if(mProgress != null && mProgress.isShowing()){
			mProgress.dismiss();
		}
	}
}
