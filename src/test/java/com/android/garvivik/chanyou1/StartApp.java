package com.android.garvivik.chanyou1;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.sdk.LoginActivity;

import org.junit.Test;

/**
 * Not a test (surefire's default includes leave it out): the README's start command. Android
 * launches hjsgwelcom under Robolectric with the stand-in server running; it prints the login
 * screen it reaches.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		hjsanguo game = launchGame();
		await("init", () -> server.requests.contains("/wap/paycom/getPayConfig"));
		LoginActivity login = startNext(game, LoginActivity.class);
		System.out.println("== " + login.getClass().getSimpleName() + " ==");
		System.out.println(texts(login.getWindow().getDecorView()));
	}
}
