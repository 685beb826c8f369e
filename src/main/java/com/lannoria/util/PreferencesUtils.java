/*
 * Reads and writes the private "lannoria_sdk" SharedPreferences through AppConfig.mContext.
 * getInstance builds a new wrapper on every call, but all wrappers open the same named file, so a
 * value written through one is read back through the next.
 */
package com.lannoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannoria.platform.AppConfig;

/**
 * SDK 的 SharedPreferences 读写
 */
public class PreferencesUtils {

	private static final String NAME = "lannoria_sdk";

	private SharedPreferences preferences;

	private PreferencesUtils(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static PreferencesUtils getInstance() {
		// AppConfig.mContext must be set before the first call.
		return new PreferencesUtils(AppConfig.mContext);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously and returns only once the change is stored, so a call on the
		// UI thread waits for the disk.
		preferences.edit().putString(key, value).commit();
	}

	public void saveBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}
}
