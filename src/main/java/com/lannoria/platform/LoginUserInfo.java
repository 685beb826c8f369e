/*
 * Single shared store of the last login response and the user fields derived from it;
 * setJsonUserInfo computes every derived field, and clear resets them through it.
 */
package com.lannoria.platform;

import android.text.TextUtils;

import com.lannoria.platform.common.RequestListener;

import org.json.JSONObject;

public class LoginUserInfo {
	
	private static LoginUserInfo sInstance;
	
	private JSONObject jsonUserInfo;
	private RequestListener listener;
	
	public String userId;
	public String nickName;
	public String account;
	public String mobile;
	public boolean isMobileAccount;
	public boolean isAccountModified;
	
	public static synchronized LoginUserInfo getInstance() {
		if (sInstance == null) {
			sInstance = new LoginUserInfo();
		}
		return sInstance;
	}
	
	public JSONObject getJsonUserInfo() {
		return jsonUserInfo;
	}
	
	/**
	 * info must not be null. A mobile of "" or "0" marks a non-mobile account that keeps the
	 * username; any other value, such as "555", sets isMobileAccount and replaces account with it.
	 * isAccountModified is true only when upUserName is exactly "1".
	 */
	public void setJsonUserInfo(JSONObject info) {
		jsonUserInfo = info;
		userId = jsonUserInfo.optString("userId");
		nickName = jsonUserInfo.optString("accountName");
		account = jsonUserInfo.optString("username");
		mobile = jsonUserInfo.optString("mobile");
		if (TextUtils.isEmpty(mobile) || mobile.equals("0")) {
			isMobileAccount = false;
		} else {
			isMobileAccount = true;
			account = mobile;
		}
		isAccountModified = jsonUserInfo.optString("upUserName").equals("1");
	}
	
	public void clear() {
		// Leaves every string field as "" and both flags false, holding an empty object rather
		// than null.
		this.setJsonUserInfo(new JSONObject());
		listener = null;
	}
	
	public RequestListener getLoginListener(){
		return listener;
	}
	
	public void setLoginListener(RequestListener listener){
		this.listener = listener;
	}
}
