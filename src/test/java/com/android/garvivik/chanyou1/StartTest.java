/*
 * Tests startup. A normal launch requests the pay config and then reaches the login screen. A
 * launch with no network shows a network dialog whose button2 opens the wireless settings, and no
 * request reaches the server.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.sdk.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start. */
public class StartTest extends AppTestCase {

	@Test
	public void launchReachesLoginScreenAfterFetchingPayConfig() throws Exception {
		hjsanguo game = launchGame();
		// The login screen is only looked for after the pay config request has been made.
		await("pay config", () -> server.requests.contains("/wap/paycom/getPayConfig"));
		LoginActivity login = startNext(game, LoginActivity.class);
		assertEquals("登录", text(login.getWindow().getDecorView(), R.id.tv_title));
	}

	@Test
	public void offlineShowsNetworkDialogWhoseSettingsButtonOpensWirelessSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network before launch is what makes the game show the network
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		hjsanguo game = launchGame();
		Dialog dialog = dialogWith(game.getString(R.string.network_setting));
		click(dialog.getWindow().getDecorView(), R.id.button2);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
		// When offline the game sends no request at all.
		assertTrue(server.requests.isEmpty());
	}
}
