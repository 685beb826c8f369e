/*
 * Game activity that connects its lifecycle to the ChanYou SDK and to LannoRiaPlatform. onCreate
 * initialises ChanYou and then starts a login. Later lifecycle callbacks go to the matching
 * ChanYou hooks, and activity results go to the platform instance. While an instance is alive it
 * also keeps a static Context and adjusts the running counter in hjsgwelcom.
 */
package com.android.hjsanguo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garvivik.pay.ChanelConfig;
import com.garvivik.sdk.chanyou.ChanYou;
import com.lannoria.platform.LannoRiaPlatform;

/**
 * 游戏主界面。游戏引擎是宿主程序，这里只接入平台 SDK
 */
public class hjsanguo extends Activity {

	static final String TAG = "hjsanguo";

	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance overwrites this static Context, so it always points at the most
		// recently created game activity.
		context = this;
		// Paired with the decrement in onDestroy, so hjsgwelcom.getAppIsRunning() counts instances
		// that have been created but not yet destroyed.
		hjsgwelcom.appIsRunning++;
		// Initialisation runs before the login request within the same onCreate.
		ChanYou.cyInit();
		ChanYou.cyLogin();
	}

	/**
	 * 登录成功后把用户 openID 交给游戏
	 */
	public static void sendLoginMsg() {
		// Only logs the id, which is the empty string until ChanelConfig.setOpenID has been
		// called.
		Log.i(TAG, "login openID:" + ChanelConfig.getOpenID());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChanYou.cyOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChanYou.cyOnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ChanYou.cyOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hjsgwelcom.appIsRunning--;
		ChanYou.cyOnDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ChanYou.cyOnWindowFocusChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the platform singleton receives results for activities it started from this
		// one.
		LannoRiaPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
