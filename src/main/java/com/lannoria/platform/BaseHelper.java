/*
 * Static helpers shared across the platform: hashing, stream reading, JSON and XML parsing,
 * device, network and package queries, file handling and UI-thread toasts. Most helpers read the
 * mContext copied from AppConfig, and the UI helpers post to AppConfig.handler, so
 * AppConfig.setAppInfo and setHandler must have run first. getBasicParams gathers AppConfig values
 * and device queries into the common request parameters.
 */
package com.lannoria.platform;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.lannoria.platform.net.NetworkParameters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 工具类
 */
public class BaseHelper {
	final static String TAG = "BaseHelper";
	/**
	 * Copied once when the class initialises; a later change to AppConfig.mContext is not seen
	 * here.
	 */
	private static Context mContext = AppConfig.mContext;

	/**
	 * Returns null for null, empty or whitespace-only input; otherwise hashes the UTF-8 bytes.
	 */
	public static String md5(String string) {
		String sRet = null;
		if (string != null && string.trim().length() >= 1) {
			try {
				sRet = getMD5(string.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return sRet;
	}
	
	private static String getMD5(byte[] source) {
		try {
			MessageDigest md = MessageDigest
					.getInstance("MD5");
			StringBuffer s = new StringBuffer();

			// Writes each digest byte as two lowercase hex digits, high nibble first, so 0xAB
			// gives ab and 0x05 gives 05; the 16-byte digest becomes 32 characters.
			for (byte tmp : md.digest(source)) {
				s.append(Integer.toHexString((tmp & 0xf0) >>> 4));
				s.append(Integer.toHexString(tmp & 0xf));
			}

			return s.toString();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * readLine strips line endings and the lines are joined with no separator, so a\nb comes back
	 * as ab. The stream is closed on every path, and a read error returns whatever was read before
	 * it.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}

	/**
	 * split is a regular expression and each piece is cut at its first =, so a=1&b=x=y with &
	 * gives a=1 and b=x=y. A piece with no = throws inside the loop, and the catch keeps the pairs
	 * added before it.
	 */
	public static JSONObject string2JSON(String str, String split) {
		JSONObject jsonObject = new JSONObject();
		try {
			String[] arrStr = str.split(split);
			for (int i = 0; i < arrStr.length; i++) {
				String str1 = arrStr[i];
				String[] arrKeyValue = str1.split("=");
				jsonObject.put(arrKeyValue[0],
						str1.substring(arrKeyValue[0].length() + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Returns null when str is not a JSON object.
	 */
	public static JSONObject string2JSON(String str) {
		JSONObject extJson = null;
		try {
			extJson = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return extJson;
	}

	// 日志输出
	public static void log(String tag, String info) {
		// Logs at error level, and only when the text is non-empty and AppConfig.logcat is true.
		if (!TextUtils.isEmpty(info)) {
			if (AppConfig.logcat) {
				Log.e(tag, info);
			}
		}
	}

	// 修改文件权限
	public static void chmod(String permission, String path) {
		try {
			// Runtime.exec splits this single string on whitespace, so a path containing spaces
			// becomes several arguments; the process is started but not waited for.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	// 当前是否联网
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null ? info.isConnected() : false;
	}

	// 获取设备序列号
	public static String getDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telephonyManager.getDeviceId();

		if (TextUtils.isEmpty(deviceID)) {// 没有SIM卡用Mac地址，网卡信息
			deviceID = getLocalMacAddress();
		}

		return deviceID;
	}

	// 获取本地MAC地址
	public static String getLocalMacAddress() {
		String macAddress = "";

		try {
			WifiManager wifiMgr = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// Returns an empty string if the Wi-Fi lookup throws; otherwise returns whatever
			// getMacAddress gives.
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macAddress;
	}

	/**
	 * 获取本地的IP地址
	 * 
	 * @return
	 */
	public static String getLocalIPAddress() {
		String ipAddress = "";
		// 获取wifi服务
		try {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddressInt = wifiInfo.getIpAddress();
			// Formatter.formatIpAddress renders the int as dotted decimal; on any exception the
			// method returns an empty string.
			ipAddress = Formatter.formatIpAddress(ipAddressInt);			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ipAddress;
	}

	// 获取sim卡信息
	public static String getSimOperator() {
		String simOperator = "";

		// Without a context the result is an empty string.
		if (mContext != null) {
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			simOperator = telephonyManager.getSimOperator();
		}

		return simOperator;
	}

	/**
	 * 获取应用信息
	 */
	public static PackageInfo getPackageInfo() {
		String packageName = mContext.getPackageName();

		PackageInfo info = null;
		try {
			// Returns null when the package is not found, and getAppName and getAppIcon then
			// return null too.
			info = mContext.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * 获取应用名称
	 * 
	 * @return
	 */
	public static String getAppName() {
		PackageInfo info = getPackageInfo();

		return info != null ? info.applicationInfo.loadLabel(
				mContext.getPackageManager()).toString() : null;
	}

	/**
	 * 获取应用ICON
	 * 
	 * @return
	 */
	public static Drawable getAppIcon() {
		PackageInfo info = getPackageInfo();

		return info != null ? info.applicationInfo.loadIcon(mContext
				.getPackageManager()) : null;
	}

	/**
	 * 获取SD卡存储路径
	 * 
	 * @return
	 */
	public static String getSDPath() {
		String path = null;
		// Stays null when external storage is not mounted.
		if (isSdCardMounted()) {
			path = Environment.getExternalStorageDirectory().toString();
		}
		return path;
	}

	/**
	 * SD卡是否安装
	 */
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取资源文件内容
	 * 
	 * @param resName
	 *            - 文件路径(相对于assets)
	 */
	public static String getResFileContent(String resName) {
		String sResult = "";
		try {
			// A missing asset gives an empty string; convertStreamToString closes the stream.
			InputStream is = mContext.getResources().getAssets().open(resName);
			sResult = BaseHelper.convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sResult;
	}
	
	/**
	 * Returns the text of the last element named tag, since scanning goes on after a match. Empty
	 * input or no match gives an empty string. A parse error, including nextText meeting child
	 * tags, is logged and returns whatever was found so far.
	 */
	public static String parserXmlByTag(String xmlContent,String tag){
		String text = "";
    	if(!TextUtils.isEmpty(xmlContent)){    		

    		try{	    		
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		XmlPullParser xmlPullParser = factory.newPullParser();
        		byte[] xmlByte = xmlContent.getBytes();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlByte);
				xmlPullParser.setInput(inputStream, "utf-8");
				
				int eventType = xmlPullParser.getEventType();
	    		while(eventType != XmlPullParser.END_DOCUMENT){
	    			switch(eventType){
		    			case XmlPullParser.START_TAG:
		    				String tagName = xmlPullParser.getName();
		    				if(tag.equals(tagName)){	    					
		    					text = xmlPullParser.nextText();
		    				}
		    				break;
	    			}
	    			eventType = xmlPullParser.next();
	    		}  
    		}catch (XmlPullParserException e) {
    			BaseHelper.log(TAG, e.getMessage());
			}catch(IOException e){
    			BaseHelper.log(TAG, e.getMessage());
    		}    		
    	}

    	return text;
	}

	/**
	 * 读取Manifest中的meta-data值
	 * 
	 * @param resName
	 *            - meta-data名称
	 */
	public static String getMetaValue(String resName) {
		String result = "";

		try {
			String pkgName = mContext.getPackageName();
			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			// Bundle.getString gives null for an absent key, so callers can get null as well as an
			// empty string; the empty string comes back only when the package lookup fails.
			result = appInfo.metaData.getString(resName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application context, not an
	 * activity. A bad URL or a missing browser is printed, not thrown.
	 */
	public static void gotoBrowsers(String url) {
		try {
			Uri content_url = Uri.parse(url);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(content_url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取系统版本
	 */
	public static String getOSVer() {
		// For example, SDK level 19 gives android19.
		int verCode = Build.VERSION.SDK_INT;
		return "android" + verCode;
	}

	/**
	 * 读取屏幕分辩率
	 * 
	 * @return
	 */
	public static String getScreenResolution() {
		DisplayMetrics dm = mContext.getApplicationContext().getResources()
				.getDisplayMetrics();

		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		// Width comes first, so 1080 by 1920 pixels gives 1080x1920.
		String screenRes = String.valueOf(w_screen) + "x"
				+ String.valueOf(h_screen);

		return screenRes;
	}

	/**
	 * Char 12288 becomes 32, and each char strictly between 65280 and 65375 moves down by 65248,
	 * so 65313 becomes 65; all other chars are unchanged.
	 */
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 当前是否为WIFI连接
	 * @return
	 */
	public static boolean isWifiConnect() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// False when there is no active network.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 获取网络类型名称
	 * 
	 * @return
	 */
	public static String getNetworkTypeName() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Empty string when there is no active network.
		return ni != null ? ni.getTypeName() : "";
	}

	/**
	 * 获取当前activity名称
	 * 
	 * @return activity名称
	 */
	public static String getTopActName() {
		String className = null;
		try {
			ActivityManager myActivityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Takes the top activity of the first running task; any failure, including an empty
			// task list, leaves the result null.
			ComponentName cn = myActivityManager.getRunningTasks(1).get(0).topActivity;

			className = cn.getClassName();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return className;
	}

	/**
	 * 震动
	 */
	public static void vibrate() {
		try {
			Vibrator vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 milliseconds; errors are printed.
			vibrator.vibrate(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the older text ClipboardManager, hence the suppressed warning; does nothing if the
	 * service is absent.
	 */
	@SuppressWarnings("deprecation")
	public static void setClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setText(text);
		}
	}
	
	/**
	 * Deletes children before their directory, since a non-empty directory cannot be deleted; a
	 * path that does not exist is ignored.
	 */
	public static void deleteFile(File file) {

		if (file.exists()) {

			if (file.isFile()) {

				file.delete();

			} else if (file.isDirectory()) {

				File files[] = file.listFiles();

				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}

				file.delete();
			}

		}
	}
	
	public static String getDownloadDirectory() {
		String url = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString();

		// The trailing separator lets callers append a file name directly.
		url += File.separator;
		return url;
	}
	
	public static boolean createDownloadDirectory() {
		String url = getDownloadDirectory();

		File file = new File(url);
		// True if the folder already exists, if mkdirs creates it, or if it is a directory after
		// mkdirs fails, as when another thread created it first.
		boolean successFlag = (file.exists() && file.isDirectory()) || file.mkdirs() || file.isDirectory();
		
		return successFlag;
	}
	
	/**
	 * 根据resId显示toast，在UI线程中执行
	 * @param resId
	 */
	public static void showToast(int resId) {
		// resId must name a string resource. The lookup runs on the calling thread, and only the
		// toast is posted.
		String text = mContext.getString(resId);
		showToast(text);
	}
	
	/**
	 * 将text显示toast，在UI线程中执行
	 */
	public static void showToast(final String text) {
		// Can be called from any thread; the toast is built on whichever thread owns
		// AppConfig.handler.
		BaseHelper.runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				Toast.makeText(AppConfig.mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 在主线程运行
	 * @param runnable
	 */
	public static void runOnUiThread(Runnable runnable) {
		// AppConfig.setHandler must have been called first, or this throws a NullPointerException.
		AppConfig.handler.post(runnable);
	}
	
	/**
	 * 添加基本参数
	 * @param params
	 * @return
	 */
	public static NetworkParameters getBasicParams(NetworkParameters params) {
		
		// Reads the AppConfig fields that setAppInfo fills, so fields it skipped after an early
		// return are passed to add as null. The same params object is returned, which allows
		// chaining.
		params.add("gameId", AppConfig.gameId);
		params.add("version", AppConfig.versionName);
		params.add("sdkVersion", AppConfig.sdkVersion);
		params.add("channel", AppConfig.channel);		
		params.add("imei", AppConfig.imei);
		params.add("device", AppConfig.deviceName);
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("network", BaseHelper.getNetworkTypeName());
		
		return params;
	}
	
}
