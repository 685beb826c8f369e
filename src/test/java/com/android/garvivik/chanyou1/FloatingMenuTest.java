/*
 * Tests the floating RayMenu that the game adds to its window after a manual login. login walks
 * through the welcome screen, the game activity and its login screen, and waits for
 * ChanYou.isCyLoginSuccess. It then finds the menu among the views the shadow window manager
 * holds. The game's controller is kept in a field so a test can pause and resume it. Accounts and
 * bind codes are set up by calling the test server directly over HTTP through get. item opens the
 * menu before it picks one of its four entries by index.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.hjsanguo.hjsanguo;
import com.android.hjsanguo.hjsgwelcom;
import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.menu.RayMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/** Floating menu. */
public class FloatingMenuTest extends AppTestCase {

	/**
	 * Used to read strings and, through its shadow, to see activities started with the application
	 * context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<hjsanguo> game;

	private String get(String path) throws Exception {
		// Returns only the first line of the test server's response, read as UTF-8.
		try (Scanner in = new Scanner(new URL(server.baseUrl() + path).openStream(), "UTF-8")) {
			return in.nextLine();
		}
	}

	/** Launches the game and logs in on its login screen; returns the floating menu. */
	private RayMenu login(String account) throws Exception {
		hjsgwelcom welcome = Robolectric.buildActivity(hjsgwelcom.class).setup().get();
		idle();
		// The game is built from the intent the welcome screen started, so it starts the same way
		// it does after the welcome screen.
		game = Robolectric.buildActivity(hjsanguo.class, shadowOf(welcome).getNextStartedActivity()).setup();
		LoginActivity login = startNext(game.get(), LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
		click(login.getWindow().getDecorView(), R.id.btn_login);
		await("login", () -> ChanYou.isCyLoginSuccess);
		// After the ChanYou login flag turns true, idling lets the menu's window be added before
		// the views are searched.
		idle();
		WindowManager wm = (WindowManager) game.get().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view instanceof RayMenu) {
				return (RayMenu) view;
			}
		}
		throw new AssertionError("no floating menu");
	}

	private View item(RayMenu menu, int i) {
		// Clicking control_layout opens the menu first. i counts from 0 among the children of
		// item_layout.
		click(menu, R.id.control_layout);
		return ((ViewGroup) menu.findViewById(R.id.item_layout)).getChildAt(i);
	}

	@Test
	public void itemsOpenContactForumGameSiteAndBindDialog() throws Exception {
		get("/user/mobileReg?username=player01&pwd=secret1");
		// player01 is registered directly through mobileReg, so the login screen can log in with
		// secret1.
		RayMenu menu = login("player01");
		assertEquals(4, ((ViewGroup) menu.findViewById(R.id.item_layout)).getChildCount());
		item(menu, 0).performClick();
		idle();
		// Item 0 opens a dialog with the service phone, and item 1 opens a dialog whose WebView
		// loads AppConfig.bbs.
		assertTrue(dialogWith("客服电话：" + AppConfig.servicePhone) != null);
		item(menu, 1).performClick();
		idle();
		WebView forum = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals(AppConfig.bbs, shadowOf(forum).getLastLoadedUrl());
		// Clearing the application's started activities makes the next lookup return the one item
		// 2 starts: a VIEW intent for AppConfig.game carrying FLAG_ACTIVITY_NEW_TASK.
		shadowOf(app).clearNextStartedActivities();
		item(menu, 2).performClick();
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(AppConfig.game, site.getDataString());
		assertTrue((site.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		item(menu, 3).performClick();
		idle();
		assertTrue(dialogWith(app.getString(R.string.mobile_bind)) != null);
	}

	@Test
	public void menuFollowsGameLifecycleAndMarksAKnownUpdate() throws Exception {
		get("/user/mobileReg?username=player01&pwd=secret1");
		RayMenu menu = login("player01");
		// Three seconds pass with no update known, so the update mark stays hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View mark = menu.findViewById(R.id.iv_new_update);
		assertEquals(View.GONE, mark.getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LannoRiaPlatformJNI.update(AppConfig.webServer + "/verControl/getVerInfo", 0);
		// Once AppConfig.updateVersionName is set, one more second of idle lets the menu show its
		// update mark.
		await("update known", () -> AppConfig.updateVersionName != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The menu hides when the game pauses and shows again when it resumes.
		game.pause();
		assertEquals(View.GONE, menu.getVisibility());
		game.resume();
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void phoneAccountIsToldItIsAlreadyBound() throws Exception {
		get("/user/mobileReg?username=player01&pwd=secret1");
		String code = new JSONObject(get("/wap/user/makeCode?act=BDSJ&userId=10001&note=x"))
				.getJSONObject("data").getString("code");
		// The bind code is sent as one line to the gateway on port 8000, and reading one byte
		// waits for its answer. This way player01 is already bound before the app logs in.
		try (Socket gateway = new Socket("127.0.0.1", 8000)) {
			OutputStream out = gateway.getOutputStream();
			out.write((code + "\n").getBytes());
			gateway.getInputStream().read();
		}
		item(login("player01"), 3).performClick();
		// On an account that is already bound, item 3 shows a toast with the bound number instead
		// of the bind dialog.
		await("toast", () -> ("您已绑定手机：" + server.deviceNumber).equals(ShadowToast.getTextOfLatestToast()));
	}
}
