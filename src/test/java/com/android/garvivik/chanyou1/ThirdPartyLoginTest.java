package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.hjsanguo.hjsanguo;
import com.android.hjsanguo.hjsgwelcom;
import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatformJNI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Third-party login with the game hall's launching extras. */
public class ThirdPartyLoginTest extends AppTestCase {

	@Test
	public void cgLoginSendsTheHallExtrasToTheCgServer() throws Exception {
		String login = loginFromHall(7, new Intent().putExtra("chinagames.gamehall.CGId", "cg42")
				.putExtra("chinagames.gamehall.CGAccount", "hallPlayer"));
		assertTrue(server.requests.contains("/wap/egame/login"));
		assertEquals("hallPlayer", new JSONObject(login.substring("login:1:".length())).getString("username"));
	}

	@Test
	public void dkLoginSendsTheUserInfoUidToTheDkServer() throws Exception {
		String login = loginFromHall(8, new Intent().putExtra("user_info", "{\"uid\":\"dk9\",\"sid\":\"s1\",\"nickname\":\"n\"}"));
		assertTrue(server.requests.contains("/wap/duoku/login"));
		assertEquals("dk9", new JSONObject(login.substring("login:1:".length())).getString("username"));
	}

	@Test
	public void gamesOwnLoginClosesItsLoadingDialog() throws Exception {
		startFromHall(7, new Intent().putExtra("chinagames.gamehall.CGId", "cg42")
				.putExtra("chinagames.gamehall.CGAccount", "hallPlayer"));
		ChanYou.cyLogin();
		await("logged in", () -> ChanYou.isCyLoginSuccess);
		assertNull(dialogWith(string(R.string.loading)));
	}

	@Test
	public void missingExtrasShowTheirMessage() throws Exception {
		assertTrue(loginFromHall(7, new Intent()).startsWith("login:0:{\"code\":102,"));
		assertEquals(string(R.string.init_egame_failed), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		loginFromHall(8, new Intent().putExtra("user_info", "{\"uid\":\"dk9\"}"));
		assertEquals(string(R.string.init_dk_failed), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		loginFromHall(8, new Intent());
		assertEquals(string(R.string.init_dk_failed), ShadowToast.getTextOfLatestToast());
	}

	/** The game hall launches the game with extras, in third-party login mode with this pay type. */
	private void startFromHall(int payType, Intent extras) throws Exception {
		startNext(Robolectric.buildActivity(hjsgwelcom.class, extras).setup().get(), hjsanguo.class);
		// build.properties ships login_type=0 and init reads it again: set what init sets from login_type != 0
		AppConfig.payType = payType;
		setStatic("com.lannoria.thirdparty.ThirdPartyLauncher", "isThirdLogin", true);
	}

	/** The game hall launches the game with extras; the native game logs in. Returns what the game receives. */
	private String loginFromHall(int payType, Intent extras) throws Exception {
		startFromHall(payType, extras);
		List<String> calls = ShadowLannoRiaPlatformJNI.calls;
		int before = calls.size();
		LannoRiaPlatformJNI.login(true);
		await("login", () -> calls.size() > before);
		return calls.get(before);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
