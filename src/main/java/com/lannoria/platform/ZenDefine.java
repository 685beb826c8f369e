/*
 * Shared constants: integer ids that serve both as action ids in LannoRiaPlatformJNI.action and as
 * Message.what codes in ZenHandler, JSON key names for common, login and pay data, and result and
 * callback codes.
 */
package com.lannoria.platform;

public final class ZenDefine {
	//handler args
	public final static int SHOW_TIMEOUT_DIALOG = 0;
	/**
	 * These ids are case labels in those switches, and a duplicate among ids used in the same
	 * switch fails to compile, so a new id needs a value no other action id uses.
	 */
	public final static int SET_CLIPBOARD = 1;
	public final static int SHOW_WEBVIEW = 2;
	public final static int VIBRATE = 3;
	public final static int SHOW_TOAST = 4;
	public final static int COMMUNITY = 5;
	public final static int EXIT_GAME = 6;
	
	public static final int GET_DATE = 7;
	public static final int GET_TIME = 8;
	public static final int GET_VERSIONNAME = 9;
	public static final int GET_IMEI = 10;
	public static final int GET_CHANNELID = 11;
	public static final int GOTO_BROWSERS = 12;
	public static final int CONNECTED_STATUS = 13;
	public static final int CHECK_UPDATE = 14;
	public static final int NOTIFY_PAY = 15;
	public static final int MORE_GAMES = 16;
	public static final int ABOUT_GAME = 17;
	public static final int MUSIC_ENABLED = 18;
	public static final int SHOW_BIND_MOBILE = 19;
	public static final int MOBILE_OS_VER = 20;
	public static final int MOBILE_RESOLUTION = 21;
	public static final int WIFI_STATUS = 22;
	public static final int MOB_CLICK_AGENT = 23;
	public static final int SHOW_FAST_BUY = 24;
	public static final int GET_LAUNCHER_TYPE = 25;
	public static final int GET_ASSETS_PATH = 26;
	public static final int GET_LOGIN_INFO = 27;
	public static final int EMBED_WEBVIEW = 29;

	//common args
	public static final String PLAT_NAME = "platName";
	public static final String PLAT_TYPE = "platType";
	public static final String GAME_ID = "gameid";
	public static final String USER_ID = "userid";
	public static final String IS_GUEST = "isGuest";
	public static final String CHANNEL = "channel";
	public static final String SUB_CHANNEL = "sub_channel";
	public static final String PRINT_LOG = "print_log";
	
	//login/logout args
	public static final String TYPE = "type";
	
	//pay args
	public static final String USER_NAME = "username";
	public static final String PRICE = "price";
	public static final String PRE_PRICE = "preprice";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_MSG = "errorMsg";
	public static final String EXTRA = "note";
	public static final String PRODUCT_ID = "goodsid";
	public static final String AMOUNT = "goodscount";
	public static final String UID = "uin";
	public static final String SUBJECT = "goodsname";
	public static final String LOGIN_NOTE = "login_note";

	/**
	 * Match the statuses passed to onLoginBack and onPayBack: 1 for success, 0 for failure.
	 */
	public static final int SUCCEED_CODE = 1;
	public static final int FAILED_CODE = 0;

	/**
	 * Ids from 100 up lie outside the 0 to 29 range; QUERY_PHONE_TYPE is answered directly by
	 * action with the device name.
	 */
	public static final int QUERY_PHONE_TYPE = 100;
	public static final int QUERY_PLATFORM_LABEL = 101;
	public static final int COPY_DATA = 102;
	
	//sdk callback action
	public static final int LOGIN = 1100;
	/**
	 * LOGOUT is posted as a handler message, so its value must differ from every action id.
	 */
	public static final int LOGOUT = 1101;
	public static final int PAY = 1102;
	public static final int INIT = 1103;
	public static final int UPDATE = 1104;
}
