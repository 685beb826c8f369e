/*
 * Process-wide settings held in static fields and filled once by setAppInfo. It reads the channel
 * from manifest meta-data, then version and device details, then values from the asset
 * build.properties with defaults. setHandler supplies the handler that BaseHelper posts UI work
 * to, and logcat gates BaseHelper.log.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
	/**
	 * Application context. BaseHelper copies it when that class first loads, so it must be set
	 * before any BaseHelper use.
	 */
	public static Context mContext;
	public static Context context;
	public static Handler handler;
	public static String game;
	public static String bbs;
	public static String gameId;
	public static String sdkChannel;
	public static String sdkVersion;
	public static String updateVersionName;

	public static boolean isFloating;
	public static boolean isThirdPay;
	public static int payType;
	public static String paySupport;
	
	public static int loginType;
	public static boolean giveBonus;
	public static boolean receiveBonus;	
	public static String channel;
	public static String channel2nd;
	public static String versionName;
	public static String payVersion;

	public static String webServer;
	public static String servicePhone;
	public static String smsServer;
	public static String imei;
	public static String deviceName;

	public static int launcher;
	public static boolean logcat;

	public static void setHandler(Handler handler) {
		AppConfig.handler = handler;
	}

	/**
	 * mContext is assigned before the first BaseHelper call below, which lets BaseHelper capture
	 * it. If either meta-data value is null or empty, the method returns here and leaves every
	 * later field at its Java default.
	 */
	public static void setAppInfo(Context context) {
		AppConfig.context = context;
		mContext = context.getApplicationContext();

		String mainChannel = BaseHelper.getMetaValue("channel");
		String subChannel = BaseHelper.getMetaValue("sub_channel");
		if (TextUtils.isEmpty(mainChannel) || TextUtils.isEmpty(subChannel)) {
			return;
		}

		// For example, main a and sub b give channel a.b.
		channel = mainChannel + "." + subChannel;
		channel2nd = channel;

		PackageInfo info = BaseHelper.getPackageInfo();
		if (info != null) {
			// Drops the dots, so version 1.2.3 becomes 123.
			versionName = info.versionName.replace(".", "");
		}

		imei = BaseHelper.getDeviceId();
		deviceName = Build.MODEL;

		Properties p = new Properties();
		
		try (InputStream ins = mContext.getAssets().open("build.properties")) {
			p.load(ins);
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// This block runs even when the file is missing, and an empty Properties then yields
			// the defaults; sdk_version and zen_game_id have no default and become null. A
			// non-numeric login_type, pay_type or launcher makes parseInt throw out of this
			// method.
			sdkVersion = p.getProperty("sdk_version");
			gameId = p.getProperty("zen_game_id");
			loginType = Integer.parseInt(p.getProperty("login_type", "0"));
			payType = Integer.parseInt(p.getProperty("pay_type", "0"));
			isThirdPay = Boolean.parseBoolean(p.getProperty("pay_third", "false"));
			receiveBonus = Boolean.parseBoolean(p.getProperty("receive_bonus", "false"));
			giveBonus = Boolean.parseBoolean(p.getProperty("give_bonus", "false"));
			webServer = p.getProperty("web_server", "http://www.gamesite.example");
			paySupport = p.getProperty("pay_support", "0");
			payVersion = p.getProperty("pay_version", "100");
			isFloating = Boolean.parseBoolean(p.getProperty("floating", "false"));
			bbs = p.getProperty("bbs_url", "http://bbs.gamesite.example");
			game = p.getProperty("game_url", "http://m.gamesite.example");
			servicePhone = p.getProperty("service_phone", "400-000-0000");
			smsServer = p.getProperty("sms_server", "203.0.113.10");
			launcher = Integer.parseInt(p.getProperty("launcher", "0"));
			logcat = Boolean.parseBoolean(p.getProperty("logcat", "false"));			
		}
		
	}
	
	
}
