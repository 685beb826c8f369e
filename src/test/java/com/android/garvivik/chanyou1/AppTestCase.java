package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.hjsanguo.hjsanguo;
import com.android.hjsanguo.hjsgwelcom;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import standin.PlatformServer;

/**
 * Starts the stand-in server and gives each test a fresh app: Robolectric keeps one class loader
 * for all tests, so the app's static singletons are cleared here as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected PlatformServer server;

	@Before
	public void setUpApp() throws Exception {
		server = PlatformServer.instance();
		if (server == null) {
			server = PlatformServer.start(PlatformServer.DEFAULT_HTTP_PORT, PlatformServer.DEFAULT_SMS_PORT);
		}
		server.reset();
		ShadowLannoRiaPlatformJNI.calls.clear();
		com.umeng.analytics.MobclickAgent.events.clear();
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		Object app = RuntimeEnvironment.getApplication();
		setStatic("com.lannoria.platform.BaseHelper", "mContext", app);
		setStatic("com.lannoria.util.ResUtils", "mContext", app);
		setStatic("com.lannoria.platform.AppConfig", "mContext", app);
		for (String cls : new String[] { "com.lannoria.platform.LannoRiaPlatform", "com.lannoria.platform.LoginUserInfo",
				"com.lannoria.thirdparty.pay.PurchaseHelper", "com.lannoria.thirdparty.pay.SMSPurchaseHelper",
				"com.lannoria.sdk.update.UpdateHelper", "com.lannoria.pay.ThirdPartyPay",
				"com.lannoria.pay.ali.ThirdPartyPay" }) {
			setStatic(cls, "sInstance", null);
		}
		setStatic("com.lannoria.thirdparty.pay.SMSPurchaseHelper", "mProgress", null);
		setStatic("com.lannoria.thirdparty.pay.CMPurchaseHelper", "handler",
				newHandler("com.lannoria.thirdparty.pay.CMPurchaseHelper"));
		((java.util.Map<?, ?>) getStatic("com.lannoria.thirdparty.pay.CMPurchaseHelper", "hashMap")).clear();
		setStatic("com.lannoria.download.utils.StorageUtils", "FILE_ROOT",
				android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) + "/");
		setStatic("com.android.hjsanguo.hjsgwelcom", "appIsRunning", 0);
		setStatic("com.garvivik.sdk.chanyou.ChanYou", "isCyLoginSuccess", false);
		setStatic("com.garvivik.pay.ChanelConfig", "openID", "");
		setStatic("com.lannoria.platform.AppConfig", "updateVersionName", null);
		// a phone's SMS service, which SmsManager.divideMessage asks for the SIM: Robolectric has none
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class,
				new com.android.internal.telephony.ISms.Default() {
					@Override
					public android.os.IBinder asBinder() {
						return new android.os.Binder();
					}
				});
	}

	/** Android launches the launcher activity, which goes on to the game's activity. */
	protected hjsanguo launchGame() {
		hjsgwelcom welcome = Robolectric.buildActivity(hjsgwelcom.class).setup().get();
		return startNext(welcome, hjsanguo.class);
	}

	/** Builds the activity that {@code from} started last, as Android would. */
	protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started from " + from, intent != null);
		assertTrue(intent.toString(), intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The game logs a guest in automatically, then opens the login screen again: a logged-in user's screen. */
	protected View loggedInLoginScreen(hjsanguo game) throws Exception {
		startNext(game, com.lannoria.sdk.LoginActivity.class);
		com.lannoria.platform.LannoRiaPlatformJNI.login(true);
		await("guest login", () -> !ShadowLannoRiaPlatformJNI.calls.isEmpty());
		return reopenLogin(game);
	}

	/** The game opens the login screen (manual login); clears the native game's calls. */
	protected View reopenLogin(hjsanguo game) {
		ShadowLannoRiaPlatformJNI.calls.clear();
		com.lannoria.platform.LannoRiaPlatformJNI.login(false);
		return startNext(game, com.lannoria.sdk.LoginActivity.class).getWindow().getDecorView();
	}

	/** Clicks {@code button}, types {@code value} (unless null) into the dialog showing {@code title}, confirms. */
	protected static void answerDialog(View screen, int button, String title, String value) {
		click(screen, button);
		View dialog = dialogWith(title).getWindow().getDecorView();
		if (value != null) {
			((TextView) dialog.findViewById(R.id.et_365you)).setText(value);
		}
		click(dialog, R.id.button1);
	}

	/** An account already on the server, made through its register endpoint. */
	protected void serverUser(String name, String password) throws Exception {
		new java.net.URL(server.baseUrl() + "/user/mobileReg?username=" + name + "&pwd=" + password).openStream().close();
	}

	/** Launches the game and logs in as the native game does (auto login: a new guest). */
	protected hjsanguo loginGuest() throws Exception {
		hjsanguo game = launchGame();
		com.lannoria.platform.LannoRiaPlatformJNI.login(true);
		await("login", () -> ShadowLannoRiaPlatformJNI.calls.toString().contains("login:1:"));
		return game;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work (network threads) while running the main looper. */
	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void click(View root, int id) {
		View view = root.findViewById(id);
		assertTrue("no view " + id, view != null && view.performClick());
		idle();
	}

	/** The showing dialog whose visible texts contain {@code text}, or null. */
	protected static android.app.Dialog dialogWith(String text) {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
				return dialog;
			}
		}
		return null;
	}

	/** Waits for the dialog showing {@code text} and presses its first button. */
	protected static void confirm(String text) throws Exception {
		await("dialog " + text, () -> dialogWith(text) != null);
		click(dialogWith(text).getWindow().getDecorView(), R.id.button1);
	}

	protected static void awaitToast(String text) throws Exception {
		await("toast " + text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** The URLs the SDK logged as it sent its requests. */
	protected static String requestLog() {
		return org.robolectric.shadows.ShadowLog.getLogsForTag("request").stream().map(item -> item.msg)
				.collect(java.util.stream.Collectors.joining("\n"));
	}

	/** The text of the last SMS sent. */
	protected static String lastSms() {
		return shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	/** The page calls the dialog's JavaScript interface "dismiss". */
	protected static void page(android.webkit.WebView web, String method, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("dismiss");
		for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		idle();
	}

	/** The first view of {@code type} under {@code root}, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** All visible texts under a view, joined by " | ". */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.EditText) {
			sb.append('[').append(((TextView) view).getHint()).append(": ").append(((TextView) view).getText()).append("] | ");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** The class makes its handler once when it loads and drops it on destroy: make it again. */
	private static Object newHandler(String owner) throws Exception {
		for (int i = 1;; i++) {
			Class<?> c = Class.forName(owner + "$" + i);
			if (c.getSuperclass() == android.os.Handler.class) {
				java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			}
		}
	}

	protected static Object getStatic(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	protected static void setStatic(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		if (Modifier.isFinal(f.getModifiers())) {
			throw new IllegalStateException(cls + "." + name + " is final");
		}
		return f;
	}
}
