/*
 * Tests binding a phone number to a logged-in guest, first from the bind link on the login screen
 * and then from the game's action 19. After the test server's answer, the device number becomes
 * the account name. The first test also checks the SMS sent, the kept password, the hidden bind
 * link and the saved account list.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.LoginHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

/** Bind mobile (login screen of a logged-in user; the native game's action 19). */
public class BindMobileTest extends AppTestCase {

	@Test
	public void gatewayAnswerMakesThePhoneTheAccount() throws Exception {
		hjsanguo game = launchGame();
		View screen = loggedInLoginScreen(game);
		String guest = text(screen, R.id.et_login_account);
		String password = text(screen, R.id.et_login_password);
		answerDialog(screen, R.id.tv_bind_mobile, game.getString(R.string.mobile_bind), null);
		String phone = server.deviceNumber;
		// The success message is built from the phone and the old guest name, so the await matches
		// only once the server's answer has arrived.
		String success = game.getString(R.string.mobile_bind_success, phone, guest);
		await("bind answer", () -> dialogWith(success) != null);

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The bind SMS goes to the test server's SMS number, and its text starts with BDSJ.
		assertEquals(server.smsNumber, sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("BDSJ"));
		assertEquals(phone, text(screen, R.id.et_login_account));
		assertEquals(password, text(screen, R.id.et_login_password));
		// The bind link is hidden once bound, and the saved accounts then hold only the phone
		// number, not the guest.
		assertEquals(View.GONE, screen.findViewById(R.id.tv_bind_mobile).getVisibility());
		assertEquals(Arrays.asList(phone), LoginHelper.loadAccounts());
	}

	@Test
	public void gameActionBindsFromTheGameScreen() throws Exception {
		hjsanguo game = launchGame();
		loggedInLoginScreen(game);
		// Action 19 opens the same bind dialog over the game screen, and button1 confirms it. The
		// reopened login screen shows the bound number with the link hidden.
		LannoRiaPlatformJNI.action(19, "");
		idle();
		View bind = dialogWith(game.getString(R.string.mobile_bind)).getWindow().getDecorView();
		click(bind, R.id.button1);
		await("bind answer", () -> dialogWith(server.deviceNumber) != null);

		View screen = reopenLogin(game);
		assertEquals(server.deviceNumber, text(screen, R.id.et_login_account));
		assertEquals("bound once", View.GONE, screen.findViewById(R.id.tv_bind_mobile).getVisibility());
	}
}
