/*
 * Static entry points that native game code calls, each forwarding to the LannoRiaPlatform
 * singleton, plus the native callbacks through which Java reports login and pay results. action is
 * a single dispatcher: some ids are answered at once in its return string, and the rest are queued
 * as handler messages and return "".
 */
package com.lannoria.platform;

import android.content.Context;
import android.os.Environment;

import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.util.Date;

public class LannoRiaPlatformJNI {
	
	/**
	 * @param isAutoLogin <code>true</code> auto login, <code>false</code> manual login.
	 */
	public static void login(boolean isAutoLogin){
		// Uses the protected login, so the outcome comes back through onLoginBack below.
		LannoRiaPlatform.getInstance().login(isAutoLogin);
	}

	public static void logout(boolean isAutoLogout){
		// Goes through the handler queue as LOGOUT, with the flag boxed as the message object.
		LannoRiaPlatform.getInstance().sendMessage(ZenDefine.LOGOUT,Boolean.valueOf(isAutoLogout));
	}

	public static void pay(String payInfo){
		// Not a fast buy; results come back through onPayBack.
		LannoRiaPlatform.getInstance().pay(payInfo, false);
	}
	
	public static void update(String url, int length){
		// Runs a non-verbose check, so a server answer meaning "no update" shows no toast.
		LannoRiaPlatform.getInstance().checkUpdate(url);
	}

	/**
	 * Returns "" until a context is set, and for every id that only triggers work. Ids with no
	 * case fall to default and are still posted to the handler, which ignores codes it does not
	 * handle.
	 */
	public static String action(int actionId, String jsonData) {
		String out = "";
		Context context = LannoRiaPlatform.getInstance().getContext();
		if (context == null) {
			return out;
		}

		switch (actionId) {
		case ZenDefine.SHOW_TIMEOUT_DIALOG:
		case ZenDefine.SET_CLIPBOARD:
		case ZenDefine.SHOW_WEBVIEW:
		case ZenDefine.SHOW_TOAST:
		case ZenDefine.COMMUNITY:
		case ZenDefine.EXIT_GAME:
		case ZenDefine.NOTIFY_PAY:
		case ZenDefine.MORE_GAMES:
		case ZenDefine.ABOUT_GAME:
		case ZenDefine.SHOW_BIND_MOBILE:
		case ZenDefine.SHOW_FAST_BUY:
		    // jsonData becomes msg.obj; a null jsonData is sent as an empty message.
		    LannoRiaPlatform.getInstance().sendMessage(actionId, jsonData);
			break;
		case ZenDefine.VIBRATE:
			BaseHelper.vibrate();
			break;
		case ZenDefine.GET_DATE:
			// Epoch milliseconds as decimal text.
			out = String.valueOf(System.currentTimeMillis());
			break;
		case ZenDefine.GET_TIME: {
			// Uses the default locale's time style, so the text depends on device settings.
			DateFormat df = DateFormat.getTimeInstance();
			out = df.format(new Date());
			break;
		}
		case ZenDefine.GET_VERSIONNAME:
			out = AppConfig.versionName;
			break;
		case ZenDefine.GET_IMEI:
			out = AppConfig.imei;
			break;
		case ZenDefine.GET_CHANNELID:
			out = AppConfig.channel;
			break;
		case ZenDefine.GOTO_BROWSERS:
			BaseHelper.gotoBrowsers(jsonData);
			break;
		case ZenDefine.CONNECTED_STATUS: {
			if (BaseHelper.isConnected()) {
				out = "connected";
			}
			break;
		}
		case ZenDefine.CHECK_UPDATE:
			LannoRiaPlatform.getInstance().checkUpdate(jsonData);
			break;
		case ZenDefine.MUSIC_ENABLED:
		    break;
        case ZenDefine.MOBILE_OS_VER:
            out = BaseHelper.getOSVer();
            break;
        case ZenDefine.MOBILE_RESOLUTION:
            out = BaseHelper.getScreenResolution();
            break;
        case ZenDefine.WIFI_STATUS:
            if (BaseHelper.isWifiConnect()){
                out = "1";
            } else {
                out = "0";
            }
            break;
        case ZenDefine.MOB_CLICK_AGENT:
            MobclickAgent.onEvent(context, jsonData);
            break;
        case ZenDefine.GET_LAUNCHER_TYPE:
            out = String.valueOf(AppConfig.launcher);
            break;
        case ZenDefine.GET_ASSETS_PATH:
            // Built from the external storage root plus fixed folders; the path is returned
            // whether or not it exists.
            String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            String FILE_ROOT = SDCARD_ROOT+ "365youGame" + "/download/" + "30005";
            out = FILE_ROOT + "/res";
            break;
        case ZenDefine.GET_LOGIN_INFO:
            // Returns "" before any login; after logout it returns "{}", because clear stores an
            // empty object rather than null.
            if (LoginUserInfo.getInstance().getJsonUserInfo() != null) {
                out = LoginUserInfo.getInstance().getJsonUserInfo().toString();
            }
            break;
        case ZenDefine.EMBED_WEBVIEW:
            break;
        case ZenDefine.QUERY_PHONE_TYPE:
            out = AppConfig.deviceName;
            break;
		default:
            LannoRiaPlatform.getInstance().sendMessage(actionId, jsonData);
			break;
		}
		return out;
	}

    /**
     * 登录回调
     * @param status 1表示成功，0表示失败
     * @param data 成功时表示用户信息，失败时表示错误信息
     */
    public static native void onLoginBack(int status, String data);

    /**
     * 支付回调
     */
    public static native void onPayBack(int status, String data);
    
    public static native String onEvent(int id, String data);
}
