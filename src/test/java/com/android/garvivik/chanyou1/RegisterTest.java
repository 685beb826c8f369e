/*
 * Tests registration from the login screen. register() opens LoginActivity, taps its register
 * button, builds RegisterActivity by hand from the intent the login screen started for a result,
 * fills in the account and password and submits. The login and started fields keep the login
 * screen and its request, so a test can hand the register screen's result back. Results are
 * checked through toasts, finishing state, the server's request log and the saved accounts.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Register from the login screen. */
public class RegisterTest extends AppTestCase {

	private LoginActivity login;
	private ShadowActivity.IntentForResult started;

	/** Login screen -> Register -> the register screen submits account and password. */
	private RegisterActivity register(String account, String password) {
		login = startNext(launchGame(), LoginActivity.class);
		click(login.getWindow().getDecorView(), R.id.btn_register);
		// Robolectric only records the started activity, so the register screen is built from the
		// recorded intent.
		started = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
		((EditText) register.findViewById(R.id.et_register_account)).setText(account);
		((EditText) register.findViewById(R.id.et_register_password)).setText(password);
		click(register.getWindow().getDecorView(), R.id.btn_submit);
		return register;
	}

	@Test
	public void newAccountIsLoggedInByTheLoginScreen() throws Exception {
		RegisterActivity register = register("newbie01", "secret1");
		await("registered", () -> register.isFinishing());
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// The result is delivered to the login screen by hand; it then logs in with the new
		// account.
		shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		await("ChanYou login", () -> ChanYou.isCyLoginSuccess);
		assertEquals(Arrays.asList("newbie01"), LoginHelper.loadAccounts());
		// The registration request has to come before the login request.
		assertTrue(server.requests.indexOf("/user/mobileReg") < server.requests.indexOf("/user/mobileLogin"));
		assertFalse("the password is in no URL", requestLog().contains("secret1"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void takenNameShowsTheServerMessage() throws Exception {
		// The account already exists on the server, so the server's message is shown and the
		// register screen stays open.
		serverUser("player01", "secret1");
		RegisterActivity register = register("player01", "other01");
		await("server message", () -> ShadowToast.showedToast("该账号已被注册"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void shortPasswordShowsInvalidAndSendsNothing() throws Exception {
		// A three-character password is rejected on the device: the account_invalid toast appears
		// and no registration request is made.
		RegisterActivity register = register("newbie01", "abc");
		assertEquals(register.getString(R.string.account_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/user/mobileReg"));
	}
}
