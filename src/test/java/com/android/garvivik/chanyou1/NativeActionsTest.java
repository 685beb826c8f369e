/*
 * Tests call LannoRiaPlatformJNI.action with ZenDefine action ids, the way the native game does,
 * and check either the string it returns or the effect it leaves in Robolectric's shadows:
 * clipboard, toast, vibrator, started activities and dialogs. Every test launches the game first.
 * act drains the main looper after each action, so UI work the action posts has run before the
 * assertion. Login and pay results come back through ShadowLannoRiaPlatformJNI.calls, which the
 * tests poll with await. The exit and pay-tracking tests move time forward with idleFor, which
 * advances the main looper's clock.
 */
package com.android.garvivik.chanyou1;

import static com.lannoria.platform.ZenDefine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;

/** LannoRiaPlatformJNI.action and logout as the native game calls them. */
public class NativeActionsTest extends AppTestCase {

	@Test
	public void queriesAnswerFromDeviceAndConfig() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The device id is set before the game launches, so GET_IMEI below answers exactly this
		// value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000123");
		launchGame();
		long now = SystemClock.uptimeMillis(); // Robolectric's System.currentTimeMillis()
		// GET_DATE answers the clock in milliseconds as text; the equality holds only because
		// nothing advances the paused clock between reading now and the action.
		assertEquals(String.valueOf(now), act(GET_DATE, ""));
		assertNotNull(DateFormat.getTimeInstance().parse(act(GET_TIME, ""))); // java.util.Date: real time
		assertEquals("100", act(GET_VERSIONNAME, ""));
		assertEquals("860000000000123", act(GET_IMEI, ""));
		assertEquals("c10.s1", act(GET_CHANNELID, ""));
		assertEquals("android" + Build.VERSION.SDK_INT, act(MOBILE_OS_VER, ""));
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, act(MOBILE_RESOLUTION, ""));
		assertEquals("build.properties: launcher=0", "0", act(GET_LAUNCHER_TYPE, ""));
		assertEquals(Environment.getExternalStorageDirectory() + "/365youGame/download/30005/res", act(GET_ASSETS_PATH, ""));
		assertEquals(Build.MODEL, act(QUERY_PHONE_TYPE, ""));
		assertEquals("connected", act(CONNECTED_STATUS, ""));
		// Robolectric's default active network is connected but is not Wi-Fi, so CONNECTED_STATUS
		// gives "connected" while WIFI_STATUS gives "0".
		assertEquals("0", act(WIFI_STATUS, ""));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected TYPE_WIFI network makes WIFI_STATUS answer "1".
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("1", act(WIFI_STATUS, ""));
		// With no active network at all, CONNECTED_STATUS answers the empty string.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("", act(CONNECTED_STATUS, ""));
	}

	@Test
	public void loginInfoHoldsTheUserUntilLogout() throws Exception {
		launchGame();
		// Before any login GET_LOGIN_INFO is the empty string, but after a logout it is "{}", so
		// the two states can be told apart.
		assertEquals("before any login", "", act(GET_LOGIN_INFO, ""));
		// The guest login finishes asynchronously; the native login callback landing in calls
		// marks that the user is set.
		LannoRiaPlatformJNI.login(true);
		await("guest login", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		JSONObject info = new JSONObject(act(GET_LOGIN_INFO, ""));
		assertEquals("10001", info.getString("userId"));
		assertEquals("c10.s1", info.getString("channelid"));
		// idle lets the work the logout posts run before the info is read again.
		LannoRiaPlatformJNI.logout(false);
		idle();
		assertEquals("{}", act(GET_LOGIN_INFO, ""));
	}

	@Test
	public void effectsReachTheDeviceAndExitOneFinishes() throws Exception {
		hjsanguo game = launchGame();
		act(SET_CLIPBOARD, "礼包码 A1");
		assertEquals("礼包码 A1", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		act(SHOW_TOAST, "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
		act(VIBRATE, "");
		// VIBRATE takes no argument and always vibrates for 500 ms.
		assertEquals(500, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		act(GOTO_BROWSERS, "http://127.0.0.1:18686/a");
		// getNextStartedActivity removes the intent it returns, so the MORE_GAMES check below sees
		// only the second start.
		assertEquals("http://127.0.0.1:18686/a", shadowOf(game).getNextStartedActivity().getDataString());
		act(MORE_GAMES, "http://127.0.0.1:18686/more");
		assertEquals("http://127.0.0.1:18686/more", shadowOf(game).getNextStartedActivity().getDataString());
		act(MOB_CLICK_AGENT, "city_up");
		// The analytics event is recorded with an "event:" prefix in front of the argument.
		assertTrue(MobclickAgent.events.contains("event:city_up"));
		act(SHOW_BIND_MOBILE, "");
		assertNotNull(dialogWith(game.getString(R.string.mobile_bind)));
		// An argument of "1" finishes the game at once, while "0" goes through the press-again
		// check of the next test.
		act(EXIT_GAME, "1");
		assertTrue(game.isFinishing());
	}

	@Test
	public void otherExitAsksToPressAgainWithinTwoSeconds() throws Exception {
		hjsanguo game = launchGame();
		idleFor(3000); // the test clock starts near 0
		// The first press only shows the exit_key toast.
		act(EXIT_GAME, "0");
		assertEquals(game.getString(R.string.exit_key), ShadowToast.getTextOfLatestToast());
		// Clock times: first press at 3000 ms, second at 5500 ms; 2500 ms apart is outside the
		// two-second window, so the second press counts as a new first press and shows a second
		// toast.
		idleFor(2500);
		act(EXIT_GAME, "0");
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(game.isFinishing());
		// The third press comes at 7000 ms, 1500 ms after the second, which is inside the window,
		// so the game finishes.
		idleFor(1500);
		act(EXIT_GAME, "0");
		assertTrue(game.isFinishing());
	}

	@Test
	public void payNoticeEndsTrackingOfThatCmOrderOnly() throws Exception {
		hjsanguo game = launchGame();
		LannoRiaPlatformJNI.login(true);
		await("guest login", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		// Two CM orders are made, for products 5 and 6; only the code of product 5 is kept.
		String paid = buy(game, 5);
		buy(game, 6);
		// NOTIFY_PAY with the code of order 5 ends the tracking of that order alone.
		act(NOTIFY_PAY, paid);
		// After 11 minutes order 6, still tracked, has been reported to the native game as event 0
		// with data "6", and order 5 has not.
		idleFor(11 * 60 * 1000);
		assertTrue(ShadowLannoRiaPlatformJNI.calls.contains("event:0:6"));
		assertFalse(ShadowLannoRiaPlatformJNI.calls.contains("event:0:5"));
	}

	/** Buys through CM SMS billing; returns the tracked order (the code's last 16 characters). */
	private String buy(hjsanguo game, int productId) throws Exception {
		// The order is a single unit at price 1, with the product id as goodsid.
		CMPurchaseHelper.cmPay(game, new PayOrderInfo("{\"goodsid\":" + productId + ",\"goodscount\":1,\"price\":1}"));
		// button1 confirms the CM billing dialog.
		click(dialogWith("移动游戏基地话费支付").getWindow().getDecorView(), R.id.button1);
		// Matching the "CM" + productId prefix keeps an SMS left over from an earlier buy from
		// satisfying the wait.
		await("billing SMS", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
				&& shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("CM" + productId));
		String code = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		// The code must be at least 16 characters long; a shorter text makes substring throw.
		return code.substring(code.length() - 16);
	}

	/**
	 * Returns the action's direct answer, but only after idling the main looper, so effects the
	 * action posts are already visible to the caller.
	 */
	private static String act(int id, String json) {
		String out = LannoRiaPlatformJNI.action(id, json);
		idle();
		return out;
	}

	/**
	 * Advances the main looper clock by millis and runs every task that falls due in that span.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
