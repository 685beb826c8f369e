/*
 * Tests the login screen the game opens by typing an account and password and pressing the login
 * button. loginScreen launches the game, keeps it in a field for checks on its window, and returns
 * the LoginActivity it started. The tests check what a good login saves and where it goes. They
 * check that a too-short account or a wrong password saves nothing. They also check that closing
 * the screen hands error code 101 to the caller's listener.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.android.hjsanguo.hjsanguo;
import com.garvivik.pay.ChanelConfig;
import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.menu.RayMenu;
import com.lannoria.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

/** Manual login on the login screen that ChanYou.cyLogin opens. */
public class ManualLoginTest extends AppTestCase {

	private hjsanguo game;

	private LoginActivity loginScreen() {
		// The game is kept so a test can later look at the views in its window manager.
		game = launchGame();
		return startNext(game, LoginActivity.class);
	}

	private static void login(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.et_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		click(login.getWindow().getDecorView(), R.id.btn_login);
	}

	@Test
	public void loginSavesAccountClosesScreenAndLogsChanYouIn() throws Exception {
		serverUser("player01", "secret1");
		LoginActivity login = loginScreen();
		login(login, "player01", "secret1");
		await("ChanYou login", () -> ChanYou.isCyLoginSuccess);
		assertEquals("player01，欢迎回来！", ShadowToast.getTextOfLatestToast());
		// The login goes to /user/mobileLogin, yet the password must appear nowhere in the request
		// log.
		assertTrue(requestLog().contains("/user/mobileLogin"));
		assertFalse("the password is in no URL", requestLog().contains("secret1"));
		assertEquals(Arrays.asList("player01"), LoginHelper.loadAccounts());
		// The password is saved under the account's name, and the account becomes the recent one.
		assertEquals("secret1", PreferencesUtils.getInstance().getString("player01", ""));
		assertEquals("player01", PreferencesUtils.getInstance().getString("recent_account", ""));
		assertTrue(login.isFinishing());
		// The server's user id 10001 becomes ChanYou's open id.
		assertEquals("10001", ChanelConfig.getOpenID());
		idle();
		boolean floating = false;
		// Any RayMenu among the game window's views counts as the floating menu.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			floating |= view instanceof RayMenu;
		}
		assertTrue("floating menu added", floating);
	}

	@Test
	public void shortAccountShowsInvalidAndSendsNothing() throws Exception {
		LoginActivity login = loginScreen();
		// abc is rejected before any request, and the screen stays open.
		login(login, "abc", "secret1");
		assertEquals(login.getString(R.string.account_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/user/mobileLogin"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndSavesNothing() throws Exception {
		serverUser("player01", "secret1");
		LoginActivity login = loginScreen();
		login(login, "player01", "secret2");
		await("server message", () -> ShadowToast.showedToast("账号或密码错误"));
		assertTrue(LoginHelper.loadAccounts().isEmpty());
		// A wrong password leaves no recent account saved and keeps ChanYou logged out.
		assertEquals("", PreferencesUtils.getInstance().getString("recent_account", ""));
		assertFalse(login.isFinishing());
		assertFalse(ChanYou.isCyLoginSuccess);
	}

	@Test
	public void cancelGivesTheCallerError101() throws Exception {
		game = launchGame();
		// A one-element array lets the anonymous listener hand back the error it receives.
		final ZenException[] error = new ZenException[1];
		LannoRiaPlatform.getInstance().login(game, false, new RequestListener() {
			public void onComplete(String response) {
			}

			public void onError(ZenException e) {
				error[0] = e;
			}
		});
		LoginActivity login = startNext(game, LoginActivity.class);
		// btn_finish cancels the login. The listener's error must read as JSON starting with code
		// 101, and the screen closes.
		click(login.getWindow().getDecorView(), R.id.btn_finish);
		assertTrue(String.valueOf(error[0]), error[0].toString().startsWith("{\"code\":101,"));
		assertTrue(login.isFinishing());
	}
}
