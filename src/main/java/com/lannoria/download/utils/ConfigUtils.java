/*
 * Returns the private "lannoria_download" preferences, which DownloadService uses as its set of
 * URLs currently being downloaded.
 */
package com.lannoria.download.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 下载配置：记录正在下载的地址
 */
public class ConfigUtils {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("lannoria_download", Context.MODE_PRIVATE);
	}
}
