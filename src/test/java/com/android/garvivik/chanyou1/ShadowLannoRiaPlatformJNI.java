package com.android.garvivik.chanyou1;

import com.lannoria.platform.LannoRiaPlatformJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native game: records what the engine would receive through the three native
 * callbacks. onEvent(101, ...) answers the extra text the engine would give.
 */
@Implements(LannoRiaPlatformJNI.class)
public class ShadowLannoRiaPlatformJNI {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void onLoginBack(int status, String data) {
		calls.add("login:" + status + ":" + data);
	}

	@Implementation
	protected static void onPayBack(int status, String data) {
		calls.add("pay:" + status + ":" + data);
	}

	@Implementation
	protected static String onEvent(int id, String data) {
		calls.add("event:" + id + ":" + data);
		return "";
	}
}
