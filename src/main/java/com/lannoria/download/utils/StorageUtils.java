/*
 * Download directory, read once from BaseHelper when the class initialises; the field is not
 * final, so it can be reassigned.
 */
package com.lannoria.download.utils;

import com.lannoria.platform.BaseHelper;

/**
 * 下载文件的存放位置
 */
public class StorageUtils {

	public static String FILE_ROOT = BaseHelper.getDownloadDirectory();
}
