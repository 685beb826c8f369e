/*
 * Tests the pay paths the game can take: ChanYou.cyPayment, fast buy through action 24,
 * LannoRiaPlatformJNI.pay and LannoRiaPlatform.pay with a listener. Setting server.payType selects
 * the branch the client follows: a web page, SMS billing, or no pay type at all. Assertions read
 * the server's request log and SMS notifications, toasts, dialogs, and the native callbacks
 * recorded in ShadowLannoRiaPlatformJNI.calls. Every test logs in a guest first except the error
 * test, which only launches the game.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.hjsanguo.hjsanguo;
import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.pay.ZenBuyInfo;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.ZenPayWebDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Pay, as the game calls it, against the stand-in server. */
public class PayTest extends AppTestCase {

	/** The native game's order: 2 boxes at 2 yuan. */
	private static final String BOX = "{\"goodsid\":7,\"goodscount\":2,\"goodsname\":\"宝箱\",\"price\":2}";
	/**
	 * The dialog text shown while the client waits for the SMS payment result.
	 */
	private static final String WAITING = "正在等待支付结果，请稍候";
	/**
	 * The message shown once the SMS order has been submitted.
	 */
	private static final String SUBMITTED = "您的购买请求已提交，系统正在处理。购买时间可能较长，请耐心等候！";

	@Test
	public void cyPaymentPaysThroughAlipayAndToastsItsResult() throws Exception {
		loginGuest();
		// With product 6, the server is asked for both the pay type and the pay info, and the run
		// ends in the cancel toast that the Alipay step gives.
		ChanYou.cyPayment(6);
		awaitToast("用户中途取消");
		assertTrue(server.requests.contains("/wap/paycom/getPayType"));
		assertTrue(server.requests.contains("/wap/paycom/getPayInfo"));
	}

	@Test
	public void fastBuyAsksInThePayDialogFirst() throws Exception {
		loginGuest();
		// Action 24 is the fast buy; it shows the pay dialog, with the price and a "more pay
		// methods" option, before any payment starts.
		LannoRiaPlatformJNI.action(24, BOX);
		await("pay dialog", () -> dialogWith("宝箱") != null);
		String shown = texts(dialogWith("宝箱").getWindow().getDecorView());
		assertTrue(shown, shown.contains("2.0元") && shown.contains("更多支付方式"));
		confirm("宝箱");
		awaitToast("用户中途取消");
	}

	@Test
	public void webPayTypeOpensTheServersPayPage() throws Exception {
		loginGuest();
		// With pay type 999, confirming the dialog opens ZenPayWebDialog on a URL the server
		// supplies.
		server.payType = 999;
		LannoRiaPlatformJNI.action(24, BOX);
		confirm("宝箱");
		Dialog web = ShadowDialog.getLatestDialog();
		assertTrue(web instanceof ZenPayWebDialog && web.isShowing());
		android.webkit.WebView webView = find(web.getWindow().getDecorView(), android.webkit.WebView.class);
		String url = shadowOf(webView).getLastLoadedUrl();
		// the server's url carries the type query (network=), the local one does not
		assertTrue(url, url.startsWith(server.baseUrl() + "/wap/paycom/webpay?") && url.contains("network="));
		// The page's onPaySucceed reaches the native game as a pay callback with status 1 that
		// carries the order JSON.
		page(webView, "onPaySucceed");
		String paid = ShadowLannoRiaPlatformJNI.calls.get(ShadowLannoRiaPlatformJNI.calls.size() - 1);
		assertTrue("the native game hears it: " + paid, paid.startsWith("pay:1:{") && paid.contains("\"goodsid\":7"));
	}

	@Test
	public void smsPayBindsThePhoneThroughTheGatewayFirstThenSendsAtOnce() throws Exception {
		loginGuest();
		// Pay type 3 takes the SMS billing path, whose confirm dialog shows the fee text.
		server.payType = 3;
		LannoRiaPlatformJNI.pay(BOX);
		confirm("资费2.0元");
		// On the first pay the phone is not bound yet: the WAITING dialog appears, the gateway
		// binds the phone, the order is fetched again, and then the server is notified once.
		await("notified", () -> server.smsNotifies.size() == 1);
		await("message", () -> dialogWith(SUBMITTED) != null);
		assertTrue(wasShown(WAITING));
		// the order fetched again once the gateway bound the phone
		assertTrue(server.smsNotifies.get(0), server.smsNotifies.get(0).endsWith("count=2&orderId=2"));

		// The phone is now bound, so the second pay sends the code "PAY7#3" right after
		// confirming, with no waiting dialog.
		LannoRiaPlatformJNI.pay(BOX);
		confirm("资费2.0元");
		assertEquals("PAY7#3", lastSms());
		// Clearing the last SMS shows that the repeat 5 s later is a fresh send of the same code.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("codeNum 2: sent again 5 s later", "PAY7#3", lastSms());
		await("notified", () -> server.smsNotifies.size() == 2);
	}

	@Test
	public void smsPayWhoseOrderCannotBeFetchedAgainStopsWaiting() throws Exception {
		loginGuest();
		server.payType = 3;
		LannoRiaPlatformJNI.pay(BOX);
		await("pay dialog", () -> dialogWith("资费2.0元") != null);
		// The SMS gateway thread is found by its name so that its state can be watched.
		Thread gateway = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("standin-sms") && t.isAlive()).findFirst().get();
		// Holding the server's monitor makes the gateway thread block as soon as it tries to
		// synchronize on the server, which holds the flow just before the order is fetched again.
		synchronized (server) {
			confirm("资费2.0元");
			await("waiting", () -> dialogWith(WAITING) != null);
			// BLOCKED means the gateway has received the code and is waiting for the monitor.
			await("the gateway has the code", () -> gateway.getState() == Thread.State.BLOCKED);
			// the web server goes down before the order is fetched again
			server.stop();
		}
		// Once the monitor is released, fetching the order again fails, so the client shows this
		// toast and closes the waiting dialog.
		awaitToast("获取支付信息失败，请稍后重试");
		await("no more waiting", () -> dialogWith(WAITING) == null);
	}

	@Test
	public void payThirdModeSkipsTheTypeQuery() throws Exception {
		loginGuest();
		// In third-pay mode the client skips the getPayType request but still reaches the same
		// cancel toast.
		AppConfig.isThirdPay = true;
		ChanYou.cyPayment(6);
		awaitToast("用户中途取消");
		assertFalse(server.requests.contains("/wap/paycom/getPayType"));
	}

	@Test
	public void noPayTypeGives301AndNoOrderTheServersError() throws Exception {
		// No login here, so the second request below has no user to make an order for.
		hjsanguo game = launchGame();
		final StringBuilder error = new StringBuilder();
		// The listener writes either the error or "complete" into the buffer, and the awaits poll
		// its length.
		RequestListener listener = new RequestListener() {
			public void onError(ZenException e) {
				error.append(e);
			}

			public void onComplete(String response) {
				error.append("complete");
			}
		};
		ZenBuyInfo info = new ZenBuyInfo();
		info.setProductId(7);
		info.setCount(1);
		// Pay type 0 makes the listener's error carry code 301.
		server.payType = 0;
		LannoRiaPlatform.getInstance().pay(game, info, listener);
		await("no pay type", () -> error.length() > 0);
		assertTrue(error.toString(), error.toString().contains("\"code\":301"));
		// A native pay made in the same state reports status 0 with the same error text the
		// listener received.
		LannoRiaPlatformJNI.pay(BOX);
		await("the native game hears it", () -> ShadowLannoRiaPlatformJNI.calls.contains("pay:0:" + error));

		error.setLength(0);
		// A valid pay type gets past the type check, but with no user the server cannot make the
		// order; its JSON error reaches the listener unchanged, and a toast follows.
		server.payType = 24;
		LannoRiaPlatform.getInstance().pay(game, info, listener);
		await("no order (no user)", () -> error.length() > 0);
		assertEquals("{\"code\":0,\"msg\":\"订单生成失败\"}", error.toString());
		awaitToast("获取支付信息失败，请稍后重试");
	}

	/**
	 * Scans every dialog shown so far, not only the ones still showing, so a dialog that has
	 * already closed still counts.
	 */
	private static boolean wasShown(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (texts(dialog.getWindow().getDecorView()).contains(text)) {
				return true;
			}
		}
		return false;
	}
}
