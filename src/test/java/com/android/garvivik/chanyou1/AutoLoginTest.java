/*
 * Tests what happens when the native game asks for an auto login through
 * LannoRiaPlatformJNI.login(true). With no saved account a guest account is made and saved. A
 * saved recent login logs in again as that account. A bad saved password falls back to the login
 * screen, which then reports to the game. Each test starts with autoLogin and reads the game's
 * callback with loginBack, which parses the JSON after the "login:1:" prefix of the first call the
 * shadow JNI recorded. Saved accounts and preferences are checked after the callback.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.util.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The native game asks for an auto login. */
public class AutoLoginTest extends AppTestCase {

	/** The game is up (its own login screen already asked for); the engine calls login(true). */
	private hjsanguo autoLogin() throws Exception {
		hjsanguo game = launchGame();
		idle();
		// Taking the activity the game started at launch off the queue means the next lookup of
		// started activities sees only what the auto login opens.
		shadowOf(game).getNextStartedActivity();
		LannoRiaPlatformJNI.login(true);
		return game;
	}

	private static JSONObject loginBack() throws Exception {
		await("onLoginBack", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		// Only the first recorded call is read. A success looks like login:1:{...}, so the text
		// after the eight-character prefix is the user object.
		String call = ShadowLannoRiaPlatformJNI.calls.get(0);
		assertTrue(call, call.startsWith("login:1:"));
		return new JSONObject(call.substring("login:1:".length()));
	}

	@Test
	public void firstAutoLoginMakesAndSavesAGuest() throws Exception {
		autoLogin();
		JSONObject user = loginBack();
		// With nothing saved, the auto login makes guest10001 and reports its generated password.
		// The checks below confirm that password is stored under the account name and also as the
		// recent login.
		assertEquals("guest10001", user.getString("username"));
		assertEquals(AppConfig.imei, user.getString("imei"));
		assertEquals(AppConfig.channel, user.getString("channelid"));
		assertEquals(Arrays.asList("guest10001"), LoginHelper.loadAccounts());
		PreferencesUtils preferences = PreferencesUtils.getInstance();
		assertEquals(user.getString("password"), preferences.getString("guest10001", ""));
		assertEquals("guest10001", preferences.getString("recent_account", ""));
		assertEquals(user.getString("password"), preferences.getString("recent_password", ""));
	}

	@Test
	public void recentAccountLogsInAgainWithoutAGuest() throws Exception {
		serverUser("player01", "secret1");
		// The saved recent login matches the server's user, so the auto login logs in as player01.
		// The account list stays empty because no guest is made.
		AccountHelper.saveRecentLogin("player01", "secret1", false);
		autoLogin();
		JSONObject user = loginBack();
		assertEquals("10001", user.getString("userId"));
		assertEquals("player01", user.getString("username"));
		assertTrue(LoginHelper.loadAccounts().isEmpty());
	}

	@Test
	public void failedAutoLoginOpensTheLoginScreenWhichReportsToTheGame() throws Exception {
		serverUser("player01", "secret1");
		AccountHelper.saveRecentLogin("player01", "oldpass", false);
		hjsanguo game = autoLogin();
		await("server message", () -> ShadowToast.showedToast("账号或密码错误"));
		// The saved password differs from the server's, so the server message is shown and nothing
		// is reported to the game yet.
		assertTrue(ShadowLannoRiaPlatformJNI.calls.isEmpty());
		LoginActivity login = startNext(game, LoginActivity.class);
		login(login, "wrongpw");
		await("onLoginBack", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		// A wrong password on the fallback screen reports login:0: to the game. Removing that call
		// empties the list, so loginBack then reads the successful retry.
		assertTrue(ShadowLannoRiaPlatformJNI.calls.toString(), ShadowLannoRiaPlatformJNI.calls.remove(0).startsWith("login:0:"));
		login(login, "secret1");
		assertEquals("player01", loginBack().getString("username"));
		assertEquals("player01，欢迎回来！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types player01 with the given password and presses the login button through the screen's
	 * decor view.
	 */
	private static void login(LoginActivity login, String password) {
		((EditText) login.findViewById(R.id.et_login_account)).setText("player01");
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		click(login.getWindow().getDecorView(), R.id.btn_login);
	}
}
