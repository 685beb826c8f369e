/*
 * 替身（stand-in）：统计分析 SDK 的 MobclickAgent。
 * 不上报任何数据，只在内存里记下收到的调用并写日志，供测试查看。
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/** 收到的调用："resume"、"pause"、"event:<id>" */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
		record("resume");
	}

	public static void onPause(Context context) {
		record("pause");
	}

	public static void onEvent(Context context, String id) {
		record("event:" + id);
	}

	private static void record(String event) {
		events.add(event);
		Log.d(TAG, event);
	}
}
