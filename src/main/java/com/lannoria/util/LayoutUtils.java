/*
 * Works out pixel sizes for views from the display metrics of AppConfig.mContext, converts between
 * dp and px, and inflates layouts with that context. All methods are static and read the metrics
 * on every call, so results follow the current configuration.
 */
package com.lannoria.util;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoria.platform.AppConfig;

/**
 * Layout utilities
 */
public class LayoutUtils {

	/**
	 * 按屏幕高度计算4:3的宽高
	 * 
	 * @param view
	 * @return {宽, 高}
	 */
	public static int[] resizeView(View view) {
		DisplayMetrics metrics = AppConfig.mContext.getResources()
				.getDisplayMetrics();
		// Example: a 1080 px screen height gives a height of 771 and a width of 771*4/3 = 1028.
		int height = (int) (metrics.heightPixels / 1.4);
		int width = height * 4 / 3;
		int[] size = {width, height};
		return size;
	}

	/**
	 * 自适应屏幕宽度和高度
	 * 
	 * @param view
	 * @param percentageHeight
	 * @param percentageWidth
	 * @return {宽, 高}
	 */
	public static int[] resizeView(View view, double percentageHeight,
			double percentageWidth) {
		DisplayMetrics metrics = AppConfig.mContext.getApplicationContext()
				.getResources().getDisplayMetrics();
		// Each percentage is a fraction, so 0.5 on a 1920 px height gives 960.
		int height = (int) (metrics.heightPixels * percentageHeight);
		int width = (int) (metrics.widthPixels * percentageWidth);
		int[] size = {width, height};
		return size;
	}

	/**
	 * 
	 * @param view
	 * @return {宽, 高}
	 */
	public static int[] setResizeContentView(View view) {
		DisplayMetrics metrics = AppConfig.mContext.getResources()
				.getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Keeps a 16:9 box (1.6 at mid densities) inside the screen, trimmed by a margin that
		// depends on density. Example: 1920x1080 at density 3 gives a ratio of about 1.78, so
		// height becomes 1080/1.2 = 900 and width becomes 900*1.777… = 1600.
		double ratio = 1.0 * width / height;
		Log.e("DisplayMetrics", metrics.toString());
		if (metrics.density >= 2.0f) {
			// 屏幕密度大于hdpi
			if (ratio >= 1.7777777777777777) {
				height = (int) (height / 1.2);
				width = (int) (height * 1.7777777777777777);
			} else {
				width = (int) (width / 1.2);
				height = (int) (width / 1.7777777777777777);
			}
		} else if (metrics.density <= 1.0f) {
			// 屏幕密度不高于mdpi
			height = (int) (height / 1.08);
			// Low-density screens keep their own aspect ratio and only shrink by 1.08 in each
			// direction.
			width = (int) (width / 1.08);
		} else {
			// 屏幕密度介于mdpi与xhdpi之间
			if (ratio >= 1.6) {
				height = (int) (height / 1.1);
				width = (int) (height * 1.6);
			} else {
				width = (int) (width / 1.1);
				height = (int) (width / 1.6);
			}
		}
		int[] size = {width, height};
		return size;
	}

	/**
	 * 根据手机的分辨率从dip 的单位 转成为 px
	 * 
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(float dpValue) {
		final float scale = AppConfig.mContext.getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel, so 10 dp at
		// density 2.75 is 27.5 + 0.5, which gives 28 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素)的单位 转成为 dp
	 * 
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(float pxValue) {
		final float scale = AppConfig.mContext.getResources()
				.getDisplayMetrics().density;
		// Same rounding the other way: 100 px at density 3 gives 33.3 + 0.5, which gives 33 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static View getView(int layoutId) {
		LayoutInflater factory = LayoutInflater.from(AppConfig.mContext);
		// With a null root the inflated view is returned unattached, and the root element's layout
		// parameters are not applied.
		View view = factory.inflate(layoutId, null);
		return view;
	}

	public static View getView(int layoutId, ViewGroup viewGroup) {
		LayoutInflater factory = LayoutInflater.from(AppConfig.mContext);
		// With a non-null root the layout is attached to viewGroup, and the returned view is
		// viewGroup itself.
		View view = factory.inflate(layoutId, viewGroup);
		return view;
	}

}
