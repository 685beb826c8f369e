/*
 * Tests the rename and password-change dialogs on the login screen of a logged-in user. Each test
 * opens that screen with loggedInLoginScreen and answers one dialog with answerDialog. It then
 * checks the login calls recorded by the shadow JNI, the fields on a reopened login screen, the
 * toasts, and the requests the test server received.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.hjsanguo.hjsanguo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Change account name / password on the login screen of a logged-in user. */
public class EditAccountTest extends AppTestCase {

	@Test
	public void newNameLogsInAgainAndReplacesTheSavedAccount() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		String password = text(screen, R.id.et_login_password);
		answerDialog(screen, R.id.tv_edit_account, game.getString(R.string.account_edit), "newname01");
		// A rename is followed by a fresh login, whose JSON carries the new username.
		await("login as the new name", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		assertTrue(ShadowLannoRiaPlatformJNI.calls.get(0).startsWith("login:1:"));
		assertTrue(ShadowLannoRiaPlatformJNI.calls.get(0).contains("\"username\":\"newname01\""));

		View again = reopenLogin(game);
		assertEquals("newname01", text(again, R.id.et_login_account));
		assertEquals(password, text(again, R.id.et_login_password));
		// The rename link disappears after one use, and the saved password is kept with the new
		// name.
		assertEquals("changed once only", View.GONE, again.findViewById(R.id.tv_edit_account).getVisibility());
	}

	@Test
	public void newPasswordIsFilledInAndLogsIn() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		answerDialog(screen, R.id.btn_edit_password, game.getString(R.string.password_edit), "secret99");
		await("password changed", () -> ShadowToast.showedToast(game.getString(R.string.password_edit_success)));
		// The new password is written into the open screen's password field at once.
		assertEquals("secret99", text(screen, R.id.et_login_password));

		View again = reopenLogin(game);
		assertEquals("kept as the last login", "secret99", text(again, R.id.et_login_password));
		click(again, R.id.btn_login);
		await("login with the new password", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		assertTrue(ShadowLannoRiaPlatformJNI.calls.get(0).startsWith("login:1:"));
		// Clearing the recorded calls makes the next await wait for the auto login's own callback,
		// not the manual login's.
		ShadowLannoRiaPlatformJNI.calls.clear();
		com.lannoria.platform.LannoRiaPlatformJNI.login(true);
		await("auto login with the new password", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		assertTrue(ShadowLannoRiaPlatformJNI.calls.get(0).startsWith("login:1:"));
	}

	@Test
	public void networkErrorIsShownAndClosesTheLoadingDialog() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		// With the server stopped, the request fails with a ConnectException whose text shows in a
		// toast, and the loading dialog must be gone afterwards.
		server.stop();
		answerDialog(screen, R.id.btn_edit_password, game.getString(R.string.password_edit), "secret99");
		await("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ConnectException"));
		assertNull(dialogWith(game.getString(R.string.loading)));
	}

	@Test
	public void invalidValueShowsItsMessageAndSendsNothing() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		answerDialog(screen, R.id.btn_edit_password, game.getString(R.string.password_edit), "abc");
		// A three-character value is rejected before any request, so upUserInfo never reaches the
		// server.
		assertEquals(game.getString(R.string.account_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/wap/user/upUserInfo"));
	}
}
