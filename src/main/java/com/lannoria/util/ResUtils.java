/*
 * Fetches string resources through the context captured from AppConfig.mContext once, when the
 * class is first loaded.
 */
package com.lannoria.util;

import android.content.Context;

import com.lannoria.platform.AppConfig;

/**
 * Resource utilities
 */
public class ResUtils {
	private static Context mContext;

	static {
		// Copied once at class load, so later changes to AppConfig.mContext are not seen here.
		mContext = AppConfig.mContext;
	}

	/**
	 * 获取字符串资源
	 * 
	 * @param id
	 * @return
	 */
	public static String getString(int id) {
		return mContext.getString(id);
	}

}
