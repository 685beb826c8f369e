/*
 * Launch activity that starts the push service, opens hjsanguo with its own launch extras copied
 * over, and finishes at once. It also holds the static counter of live game activities.
 */
package com.android.hjsanguo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvivik.push.PushActivity;

/**
 * 启动界面：开启提醒服务，进入游戏
 */
public class hjsgwelcom extends Activity {

	/** 运行中的游戏界面数 */
	static int appIsRunning = 0;

	public static int getAppIsRunning() {
		return appIsRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushActivity.startPushService(this);
		// putExtras copies the launch intent's extras onto the new intent, so hjsanguo sees
		// whatever this activity was started with.
		startActivity(new Intent(this, hjsanguo.class).putExtras(getIntent()));
		finish();
	}
}
