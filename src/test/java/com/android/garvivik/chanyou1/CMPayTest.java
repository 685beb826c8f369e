/*
 * Tests SMS billing through CMPurchaseHelper.cmPay for a fixed order from the game. buy takes one
 * purchase through its confirmation dialogs and returns the billing SMS sent to 10658000. The
 * tests check the order code in that SMS and the ten-minute timer that reports event:0:7 to the
 * game. They also check that action 15 finishes an order so no event follows, and that a failed
 * fetch of billing info shows a message and sends no SMS.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;

import org.junit.Test;

import java.time.Duration;

/** CM SMS billing. */
public class CMPayTest extends AppTestCase {

	/** The native game's order: 2 boxes (product 7) at 2 yuan. */
	private static final String BOX = "{\"goodsid\":7,\"goodscount\":2,\"goodsname\":\"宝箱\",\"price\":2}";
	/**
	 * Expected first question for BOX: 2 yuan at 100 points per yuan shows as 200 points.
	 */
	private static final String CONFIRM = "尊敬的玩家，您即将购买道具 宝箱 , 资费 200点 ( 1元=100点 ), 即从您的话费中扣取2元";

	/** Buys 2 boxes (product 7) by CM SMS, confirming each question; returns the billing SMS. */
	private String buy(hjsanguo game, String... questions) throws Exception {
		// Clearing the last SMS first makes the await below see only the SMS of this purchase.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		CMPurchaseHelper.cmPay(game, new PayOrderInfo(BOX));
		assertTrue(dialogWith("移动游戏基地话费支付") != null);
		confirm(CONFIRM);
		for (String question : questions) {
			confirm(question);
		}
		await("billing sms", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals("10658000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		return lastSms();
	}

	private static void idleMinutes(int minutes) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void confirmedBuySendsTheBillingSmsAndTellsTheGameWhenNotFinishedIn10Minutes() throws Exception {
		hjsanguo game = loginGuest();
		// The billing SMS is CM, product 7, a dot, count 2, then # and a 16-digit order number.
		// The first purchase gets ...0001.
		assertEquals("CM7.2#0000000000000001", buy(game));
		awaitToast("您的购买请求已经发送, 系统将为您在10分钟内发货, 谢谢您的支持");
		// Nothing is reported after 9 minutes. The tenth minute sends the unfinished-purchase
		// event for product 7.
		idleMinutes(9);
		assertFalse(ShadowLannoRiaPlatformJNI.calls.contains("event:0:7"));
		idleMinutes(1);
		assertTrue(ShadowLannoRiaPlatformJNI.calls.contains("event:0:7"));
	}

	@Test
	public void repeatBuyAsksFirstAndFinishCheckEndsTheTracking() throws Exception {
		hjsanguo game = loginGuest();
		String first = buy(game);
		// Buying the same item again asks one more question and gets the next order number,
		// ...0002.
		String second = buy(game, "尊敬的玩家，您刚才已经购买了道具 宝箱 , 您是否再次购买该道具?");
		assertEquals("CM7.2#0000000000000002", second);
		// Action 15 takes the 16-digit order number cut from the end of each SMS. After both
		// orders are finished, ten minutes pass with no event sent at all.
		LannoRiaPlatformJNI.action(15, first.substring(first.length() - 16));
		LannoRiaPlatformJNI.action(15, second.substring(second.length() - 16));
		idleMinutes(10);
		assertFalse(ShadowLannoRiaPlatformJNI.calls.toString(), ShadowLannoRiaPlatformJNI.calls.toString().contains("event:"));
	}

	@Test
	public void failedBillingFetchShowsItsMessageAndSendsNothing() throws Exception {
		hjsanguo game = loginGuest();
		buy(game);
		// After the logout, fetching the billing info fails. Clearing the last SMS before this
		// cmPay makes the null check mean this purchase sent nothing, not even the earlier code.
		LannoRiaPlatformJNI.logout(false);
		idle();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		CMPurchaseHelper.cmPay(game, new PayOrderInfo(BOX));
		confirm(CONFIRM);
		awaitToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持");
		assertNull("no stale code resent", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
