/*
 * Opens ZenPayWebDialog through LannoRiaPlatform.pay with pay type 1, then calls the page's
 * callbacks through page(...). Each test checks what the pay listener wrote into result, whether
 * the dialog is still showing, and how the back key behaves. Every test must call openPayPage
 * first, because it sets the dialog and webView fields that the other steps use.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.pay.ZenBuyInfo;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.ZenPayWebDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** The web pay dialog and its page's calls. */
public class PayWebDialogTest extends AppTestCase {

	/**
	 * Holds everything the listener received, errors and responses alike, in order; tests reset it
	 * between page calls.
	 */
	private final StringBuilder result = new StringBuilder();
	private ZenPayWebDialog dialog;
	private WebView webView;

	/** The game pays 2 boxes at 2 yuan with pay type 1 (web): the dialog opens on the pay page. */
	private void openPayPage() throws Exception {
		hjsanguo game = loginGuest();
		server.payType = 1;
		ZenBuyInfo info = new ZenBuyInfo();
		info.setProductId(7);
		info.setProductName("宝箱");
		info.setCount(2);
		info.setProductPrice(2);
		// The original price comes back later as preprice, and the pay description comes back as
		// note.
		info.setProductOrginalPrice(3);
		info.setPayDescription("trade-1");
		LannoRiaPlatform.getInstance().pay(game, info, new RequestListener() {
			public void onError(ZenException e) {
				result.append(e);
			}

			public void onComplete(String response) {
				result.append(response);
			}
		});
		// The dialog opens asynchronously, so the test waits until the latest dialog is the web
		// pay dialog before reading it.
		await("web pay dialog", () -> ShadowDialog.getLatestDialog() instanceof ZenPayWebDialog);
		dialog = (ZenPayWebDialog) ShadowDialog.getLatestDialog();
		webView = find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Sends a full down-and-up pair of back key events, then idles so any work the dialog posts
	 * has run.
	 */
	private void pressBack() {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void pageReportsFailureThenSuccessToTheCallerAndCloses() throws Exception {
		openPayPage();
		String url = shadowOf(webView).getLastLoadedUrl();
		// The pay page URL carries the product id and count as propId=7&pnum=2.
		assertTrue(url, url.startsWith(server.baseUrl() + "/wap/paycom/webpay?") && url.contains("propId=7&pnum=2"));

		// onPayFailed reports code -1 to the listener and leaves the dialog open.
		page(webView, "onPayFailed");
		assertEquals("{\"code\":-1,\"msg\":\"支付未完成\"}", result.toString());
		result.setLength(0);
		// onPaySucceed gives the listener the order JSON, including the guest's user id; the
		// dialog still stays open, and only onDismiss closes it.
		page(webView, "onPaySucceed");
		JSONObject payInfo = new JSONObject(result.toString());
		assertEquals(7, payInfo.getInt("goodsid"));
		assertEquals(2, payInfo.getInt("goodscount"));
		assertEquals("trade-1", payInfo.getString("note"));
		assertEquals(3.0, payInfo.getDouble("preprice"), 0);
		assertEquals("10001", payInfo.getString("userid"));
		assertTrue(dialog.isShowing());
		page(webView, "onDismiss");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void paySdkClosesThePageAndPaysThroughAlipay() throws Exception {
		openPayPage();
		// onPaySDK with type 24 closes the page and hands the payment on, which ends in the cancel
		// toast.
		page(webView, "onPaySDK", 24, "{\"info\":\"partner=web\"}");
		assertFalse(dialog.isShowing());
		awaitToast("用户中途取消");
	}

	@Test
	public void paySmsSendsTheOrderAndABadTokenIsAnError() throws Exception {
		openPayPage();
		// A token that is not JSON becomes an error with code -1, and no SMS is sent.
		page(webView, "onPaySMS", 3, "not json");
		assertEquals("{\"code\":-1,\"msg\":\"获取支付信息失败，请稍后重试\"}", result.toString());

		// With a valid token, payCode is sent as the SMS and data becomes the orderId in the
		// server notification; the submitted message appears while the web dialog stays open.
		page(webView, "onPaySMS", 3, "{\"dmobile\":\"10658000\",\"payCode\":\"WEB7#9\",\"codeNum\":1,\"data\":9,\"isMobile\":true}");
		assertEquals("WEB7#9", lastSms());
		await("notified", () -> server.smsNotifies.size() == 1);
		assertTrue(server.smsNotifies.get(0), server.smsNotifies.get(0).contains("paytype=3&")
				&& server.smsNotifies.get(0).endsWith("&orderId=9"));
		assertTrue(dialogWith("您的购买请求已提交") != null);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void backGoesBackInThePageThenCloses() throws Exception {
		openPayPage();
		// the player went on to a second page
		shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
		// Two history entries let the page go back once; the first press goes back and keeps the
		// dialog, and the second finds no history left and closes it.
		shadowOf(webView).pushEntryToHistory(server.baseUrl() + "/wap/paycom/webpay?step=2");
		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(dialog.isShowing());
		pressBack();
		assertFalse(dialog.isShowing());
	}
}
