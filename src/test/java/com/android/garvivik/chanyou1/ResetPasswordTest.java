/*
 * Tests the login screen's bind-mobile and forgot-password dialogs. Binding with the server's
 * device number fills that number into the account field. A reset for that number sends an SMS
 * starting "ZHMM" and fills in a new password, which the reopened login screen keeps and uses to
 * log in. A number that is not bound gets the server's message, and no SMS is sent.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;

import com.android.hjsanguo.hjsanguo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Reset password ("forgot password") on the login screen. */
public class ResetPasswordTest extends AppTestCase {

	@Test
	public void gatewayAnswersTheNewPasswordWhichIsFilledInAndLogsIn() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		String phone = server.deviceNumber;
		// The bind dialog is answered with null, and binding uses the device's own number.
		answerDialog(screen, R.id.tv_bind_mobile, game.getString(R.string.mobile_bind), null);
		await("bound", () -> phone.equals(text(screen, R.id.et_login_account)));
		// The old password is kept so the test can check that the reset changed it.
		String old = text(screen, R.id.et_login_password);

		answerDialog(screen, R.id.tv_forget_password, game.getString(R.string.password_forget_title), phone);
		await("reset", () -> ShadowToast.showedToast(game.getString(R.string.password_reset_success)));
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("ZHMM"));
		String password = text(screen, R.id.et_login_password);
		assertNotEquals(old, password);

		// The reopened screen is already filled with the bound phone and the new password, and
		// logging in reports status 1 to the native game.
		View again = reopenLogin(game);
		assertEquals(phone, text(again, R.id.et_login_account));
		assertEquals(password, text(again, R.id.et_login_password));
		click(again, R.id.btn_login);
		await("login with the new password", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		assertTrue(ShadowLannoRiaPlatformJNI.calls.get(0).startsWith("login:1:"));
	}

	@Test
	public void unboundPhoneShowsTheServersMessageAndSendsNoSms() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		answerDialog(screen, R.id.tv_forget_password, game.getString(R.string.password_forget_title), "13900000000");
		await("answer", () -> ShadowToast.showedToast("该手机号未绑定账号"));
		// No SMS was sent at all, not merely a different one.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
