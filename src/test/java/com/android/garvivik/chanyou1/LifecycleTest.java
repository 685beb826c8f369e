/*
 * Tests one run of the game activity from start to destroy. Each lifecycle step is recorded in
 * MobclickAgent.events. The floating menu found by menu() hides on pause and shows on resume.
 * Destroy removes the menu and kills the process.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.android.hjsanguo.hjsanguo;
import com.android.hjsanguo.hjsgwelcom;
import com.lannoria.pay.PayTypeConstants;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.menu.RayMenu;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

/** The game activity's lifecycle reaches the platform. */
public class LifecycleTest extends AppTestCase {

	/**
	 * Set once the activity is built, so menu() can reach the game's window manager.
	 */
	private hjsanguo game;

	@Test
	public void lifecycleReachesAnalyticsAndFloatingMenuAndDestroyReleases() throws Exception {
		hjsgwelcom welcome = Robolectric.buildActivity(hjsgwelcom.class).setup().get();
		ActivityController<hjsanguo> controller = Robolectric.buildActivity(hjsanguo.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		game = controller.get();
		// setup resumes the activity once, so the only event recorded so far is resume.
		assertEquals(Arrays.asList("resume"), MobclickAgent.events);
		// the floating menu comes with a login on the login screen: a guest auto login fills it in
		LannoRiaPlatformJNI.login(true);
		await("guest login", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		LoginActivity login = startNext(game, LoginActivity.class);
		click(login.getWindow().getDecorView(), R.id.btn_login);
		// The menu is added some time after the login button is pressed, so the test waits until
		// menu() finds it.
		await("floating menu", () -> menu() != null);
		controller.pause();
		assertEquals(View.GONE, menu().getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, menu().getVisibility());
		assertEquals(Arrays.asList("resume", "pause", "resume"), MobclickAgent.events);
		// After window focus the control layout has a non-zero width, and the fourth item's
		// minimum width must equal it.
		controller.windowFocusChanged(true);
		ViewGroup items = (ViewGroup) menu().findViewById(R.id.item_layout);
		int width = menu().findViewById(R.id.control_layout).getWidth();
		assertTrue(width > 0);
		assertEquals(width, items.getChildAt(3).getMinimumWidth());
		// no TEL pay channel in this build: the result is forwarded and dropped
		shadowOf(game).callOnActivityResult(PayTypeConstants.PAY_TYPE_TEL, Activity.RESULT_OK, null);
		// Destroy removes the menu from the window and kills the current process, which
		// ShadowProcess records.
		controller.pause().stop().destroy();
		assertNull(menu());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Returns the first RayMenu among the game window's views, or null when there is none.
	 */
	private View menu() {
		ShadowWindowManagerImpl wm = Shadow.extract(game.getWindowManager());
		for (View view : wm.getViews()) {
			if (view instanceof RayMenu) {
				return view;
			}
		}
		return null;
	}
}
